/*
 * Holds the shared string keys and numeric codes of the connector in this package: configuration
 * parameter names, account and role attribute names with their nested field names, map keys for
 * role lists, property type codes, password length bounds and a few fixed literals. Every member
 * is a public static final field, so the class carries no state and is read without an instance.
 * Java string equality is case-sensitive, so keys such as "ROLENAME" and "RoleName_1" stay
 * distinct.
 */
package eldevan.connector.peoplesoft;

public class PeopleSoftConstants {
	
	//Configuration Parameters
	public static final String CONFIG_HOSTNAME = "host";
	/**
	 * The values here are parameter names to look up, not the host name or port number themselves.
	 */
	public static final String CONFIG_PORT = "port";
	
	/**
	 * The login user and password keys are separate from the domain connection password key below,
	 * which has its own parameter name.
	 */
	public static final String CONFIG_USERNAME = "user";
	public static final String CONFIG_PASSWORD = "password";
	
	public static final String CONFIG_DOMAIN_PASSWORD = "domainConnPassword";
	
	/**
	 * Of the three component-interface keys, only the account one is dotted
	 * ("account.componentInterface"), so each must be looked up by its exact text.
	 */
	public static final String CONFIG_COMPONENT_INTERFACE = "componentInterface";
	public static final String CONFIG_ACCOUNT_COMPONENT_INTERFACE = "account.componentInterface";
	public static final String CONFIG_DELETE_COMPONENT_INTERFACE = "deleteComponentInterface";
	
	/**
	 * The value uses an underscore ("jar_locations"), unlike the camel-case keys around it.
	 */
	public static final String CONFIG_JAR_LOCATION = "jar_locations";
	public static final String CONFIG_DOMAIN_PWD_MODE = "domainPassMode";
	
	
    
    /**
     * The plural and singular partition keys differ only by a trailing "s", so mixing them up
     * reads the other parameter.
     */
    public static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";
    public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";
    public static final String OP_PARTITION = "partition";
    public static final String CONFIG_PARTITION_MODE = "partitionMode";
	
	public static final String CONFIG_PSFT_JOA_VERSION = "psft.pt8.joa.API";
	public static final String CONFIG_PSFT_TOOL_VERSION = "psft.pt8.net.ND";
	
	//Route control Component interface
	public static final String CONFIG_ROUTE_CONTROL_CI_NAME = "Roles_RouteControls.componentInterface";
	/**
	 * The role and route-control keys share the ".componentInterface" suffix used by the account
	 * key.
	 */
	public static final String CONFIG_ROLE_CI_NAME = "group.componentInterface";
	
	//Account Attributes
	public static final String ATTR_ACCOUNT_LOCKED = "AccountLocked";
	/**
	 * Account attribute names are in upper camel case, unlike the upper-case role field names
	 * further down.
	 */
	public static final String ATTR_ALLOW_SWITCH_USER = "AllowSwitchUser";
	public static final String ATTR_ALTERNATE_USER_ID = "AlternateUserID";
	public static final String ATTR_CONFIRM_PASSWORD = "ConfirmPassword";
	public static final String ATTR_CURRENCY_CODE = "CurrencyCode";
	public static final String ATTR_DEFAULT_MOBILE_PAGE = "DefaultMobilePage";
	public static final String ATTR_EFFECTIVE_DATE_FROM = "EffectiveDateFrom";
	public static final String ATTR_EFFECTIVE_DATE_TO = "EffectiveDateTo";
	public static final String ATTR_EMAIL_ADDRESSES = "EmailAddresses";
	public static final String ATTR_EMAIL_USER = "EmailUser";
	public static final String ATTR_ENCRYPTED = "Encrypted";
	public static final String ATTR_EXPERT_ENTRY = "ExpertEntry";
	public static final String ATTR_FAILED_LOGINS = "FailedLogins";
	public static final String ATTR_ID_TYPES = "IDTypes";
	public static final String ATTR_LANGUAGE_CODE = "LanguageCode";
	public static final String ATTR_LAST_UPDATE_DATE_TIME = "LastUpdateDateTime";
	public static final String ATTR_LAST_UPDATE_USER_ID = "LastUpdateUserID";
	public static final String ATTR_MULTI_LANGUAGE_ENABLED = "MultiLanguageEnabled";
	public static final String ATTR_NAV_HOME_PERM_LIST = "NavigatorHomePermissionList";
	public static final String ATTR_OPERTYPE = "Opertype";
	public static final String ATTR_PASSWORD = "Password";
	/**
	 * A message text rather than an attribute name, even though it sits in the attribute block.
	 */
	public static final String MSG_NETWORK_ERROR = "Network not reachable";
	/**
	 * Names the delimiter configuration parameter; the fixed DELIMITER literal near the end is a
	 * separate constant.
	 */
	public static final String CONFIG_DELIMITER =  "delimiter";
	
	public static final String ATTR_CHANGE_PASSWORD_BTN = "CHANGE_PWD_BTN";
	public static final String ATTR_CHANGE_PASSWORD = "ChangePassword";
	/**
	 * The single-letter flag value "Y" that goes with ATTR_CHANGE_PASSWORD above.
	 */
	public static final String ATTR_CHANGE_PASSWORD_VALUE = "Y";
	public static final String ATTR_PASSWORD_EXPIRED = "PasswordExpired";
	public static final String ATTR_PRIMARY_PERM_LIST = "PrimaryPermissionList";
	public static final String ATTR_PROCESS_PROFILE_PERM_LIST = "ProcessProfilePermissionList";
	public static final String ATTR_REASSIGN_WORK = "ReassignWork";
	public static final String ATTR_REASSIGN_USER_ID = "ReassignUserID";
	public static final String ATTR_ROLES = "Roles";
	public static final String ATTR_ROW_SECURITY_PERM_LIST = "RowSecurityPermissionList";
	public static final String ATTR_SUPERVISING_USER_ID = "SupervisingUserID";
	public static final String ATTR_SYMBOLIC_ID = "SymbolicID";
	public static final String ATTR_USER_DESCRIPTION = "UserDescription";
	public static final String ATTR_USER_ID = "UserID";
	public static final String ATTR_USER_ID_ALIAS = "UserIDAlias";
	public static final String ATTR_WORK_LIST_ENTRIES_COUNT = "WorkListEntriesCount";
	public static final String ATTR_WORKLIST_USER = "WorklistUser";
	public static final String ATTR_PRIMARY_EMAIL_ADDRESS = "PrimaryEmailAddress";
	public static final String ATTR_IIQ_DISABLED = "IIQDisabled";
	
	/**
	 * Carries a "_1" suffix, so it is a different key from ATTR_ROLENAME ("ROLENAME") in the role
	 * block.
	 */
	public static final String SUB_ATTR_ROLENAME = "RoleName_1";
	public static final String SUB_ATTR_DYNAMIC = "Dynamic";
	
	public static final String SUB_ATTR_ID_TYPE = "IDType";
	public static final String SUB_ATTR_ATTRIBUTES = "Attributes";
	public static final String SUB_ATTR_ATTRIBUTE_NAME = "AttributeName";
	public static final String SUB_ATTR_ATTRIBUTE_VALUE = "AttributeValue";
	public static final String SUB_ATTR_EMAIL_TYPE = "EmailType";
	public static final String SUB_ATTR_EMAIL_ADDRESS = "EmailAddress";
	public static final String SUB_ATTR_PRIMARY_EMAIL = "PrimaryEmail";
	
	/**
	 * Lower camel case "roleNames" is a different key from the "Roles" attribute above.
	 */
	public static final String ATTR_ROLE_NAMES = "roleNames";
	
	public static final String ATTR_ROUTECONTROL_DESCP = "RouteControlDescription";
	public static final String ATTR_ROUTECONTROL_NAME = "RouteControl";
	
	/**
	 * A role name value rather than an attribute key; the space is part of the text.
	 */
	public static final String ATTR_PEOPLESOFT_ADM_ROLE = "PeopleSoft Administrator";
	
	//Role
	public static final String ATTR_ROLENAME = "ROLENAME";
	/**
	 * Two characters long; ATTR_COLON_SEPARATOR_LENGHT repeats that length as a literal 2, so both
	 * must change together.
	 */
	public static final String ATTR_COLON_SEPARATOR = "::";
	public static final int ATTR_COLON_SEPARATOR_LENGHT = 2;
	/**
	 * -1 is the result String.indexOf gives when there is no match.
	 */
	public static final int ATTR_IS_CHAR_FOUND = -1;
    
	/**
	 * Role field names are upper case, unlike the camel-case account attributes.
	 */
	public static final String ATTR_ROLE_ROLETYPE = "ROLETYPE";
    public static final String ATTR_ROLE_DESCR = "DESCR";
    public static final String ATTR_ROLE_DESCRLONG = "DESCRLONG";
    public static final String ATTR_ROLE_ALLOWNOTIFY = "ALLOWNOTIFY";
    public static final String ATTR_ROLE_ALLOWLOOKUP = "ALLOWLOOKUP";
    public static final String ATTR_ROLE_LASTUPDDTTM = "LASTUPDDTTM";
    public static final String ATTR_ROLE_LASTUPDOPERID =  "LASTUPDOPERID";
    public static final String ATTR_ROLE_PSROLECLASS =  "PSROLECLASS";
    public static final String ATTR_ROLE_PSROLECANGRANT = "PSROLECANGRANT";
    public static final String ATTR_ROLE_PSROLEGRANTORVW = "PSROLEGRANTORVW";
    
    public static final String SUB_ATTR_ROLE_CLASSID = "CLASSID";
    public static final String SUB_ATTR_ROLE_GRANTROLENAME = "GRANTROLENAME";
    /**
     * Differs from GRANTROLENAME only by the "_1" suffix, the same pattern as SUB_ATTR_ROLENAME.
     */
    public static final String SUB_ATTR_ROLE_GRANTROLENAME_1 =  "GRANTROLENAME_1";
    
    public static final String ATTR_ROLE_PERMISSION_LISTS = "RolePermissionLists";
    
    /**
     * Both values are phrases with spaces that differ only in their last words ("can be granted"
     * versus "can grant").
     */
    public static final String ATTR_ROLE_ROLES_THAT_CAN_BE_GRANTED = "Roles that can be granted";
    public static final String ATTR_ROLE_ROLES_CAN_GRANT = "Roles that can grant";
    
    //Keys
    public static final String KEY_ADD_ROLE_LIST = "addRoleList";
    /**
     * Together with addRoleList these are five map keys, one each for add, modify, set, remove and
     * existing role lists; the existing one is spelled "existRoleList".
     */
    public static final String KEY_MODIFY_ROLE_LIST = "modifyRoleList";
    public static final String KEY_SET_ROLE_LIST = "setRoleList";
    public static final String KEY_REMOVE_ROLE_LIST = "removeRoleList";
    public static final String KEY_EXISTING_ROLE_LIST = "existRoleList";
    
    /**
     * VAL_IDX and OP_IDX further down carry the same numbers, 0 and 1.
     */
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    
	/*
	 * For PSProperty Operation type
	 */
	public static final int PSPROPERTY_OA_TYPE_BOOL = 0x01;
	/**
	 * Operation type codes run from 0x01 to 0x04 with no code 0, while the database type codes
	 * start at 0x00; the two ranges overlap, so a code means something only together with the set
	 * it came from.
	 */
	public static final int PSPROPERTY_OA_TYPE_NUMBER = 0x02;
	public static final int PSPROPERTY_OA_TYPE_FLOAT = 0x03;
	public static final int PSPROPERTY_OA_TYPE_STRING = 0x04;

	/*
	 * For PSProperty Data base type
	 */
	public static final int PSPROPERTY_DB_TYPE_CHARACTER = 0x00;
	/**
	 * Database type codes are consecutive from 0x00 for CHARACTER to 0x06 for DATETIME, seven in
	 * all.
	 */
	public static final int PSPROPERTY_DB_TYPE_LONG_CHARACTER = 0x01;
	public static final int PSPROPERTY_DB_TYPE_NUMBER = 0x02;
	public static final int PSPROPERTY_DB_TYPE_SIGNED_NUMBER = 0x03;
	public static final int PSPROPERTY_DB_TYPE_DATE = 0x04;
	public static final int PSPROPERTY_DB_TYPE_TIME = 0x05;
	public static final int PSPROPERTY_DB_TYPE_DATETIME = 0x06;
	
	/*
	 * Password length limits
	 */
	public static final int MIN_PASSWORD_LENGTH = 8;
	/**
	 * Together with MIN_PASSWORD_LENGTH this gives the password length range 8 to 30.
	 */
	public static final int MAX_PASSWORD_LENGTH = 30;
	
	/**
	 * Held as a double, so it orders numerically: 8.6 counts as larger and 8.5 as smaller.
	 */
	public static final double PEOPLETOOL_855_VERSION = 8.55;
	
	/**
	 * Holds 62 characters: a to z, then A to Z, then 0 to 9, in that order.
	 */
	public static final char[] SEARCH_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    .toCharArray();
	
	/*
	 * AttrValue Operation type 
	 */
	public static final int VAL_IDX = 0;
	/**
	 * The value sits at position 0 and the operation at position 1, the same numbers as INDEX_0
	 * and INDEX_1.
	 */
	public static final int OP_IDX = 1;
	
	/**
	 * A fixed four-character literal, separate from the CONFIG_DELIMITER parameter name.
	 */
	public static final String DELIMITER = "$@!l";

	/**
	 * Equals CONFIG_ROUTE_CONTROL_CI_NAME with the ".componentInterface" suffix removed.
	 */
	public static final String OBJECT_TYPE_RC = "Roles_RouteControls";
	
}
