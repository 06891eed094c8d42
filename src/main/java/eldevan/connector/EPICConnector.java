package eldevan.connector;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.rpc.Service;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Log;
import eldevan.connector.Epic.webservices.core.CategorySearchStateType;
import eldevan.connector.Epic.webservices.core.CoreBindingStub;
import eldevan.connector.Epic.webservices.core.GetRecordsResultType;
import eldevan.connector.Epic.webservices.core.RecordSearchCriteriaType;
import eldevan.connector.Epic.webservices.core.RecordSearchStateType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserStub;

/**
 * This is the main class for the EPIC Connector. To access EPIC's
 * diverse operations this class uses a number of different web service
 * interfaces, corresponding to EPIC Modules.
 */

public class EPICConnector extends AbstractConnector {


	private Iterator<Map<String, Object>> iterator = null;
	private Map<String, Map<String, Object>> recordsMap = new HashMap<String, Map<String, Object>>();

	RecordSearchCriteriaType searchCriteria = null;
	RecordSearchStateType searchStateContext = null;
	CategorySearchStateType searchStateType = null;

	// Instances of stubs used to access CoreStub and CommonUser
	CoreBindingStub coreBinding = null;
	Service service = null;





	boolean isfirstPage = true;

	boolean isCreate = false; // true if create method was invoked
	boolean isUpdate = false; // true if update method was invoked

	boolean isStubCleanUpRequired = false;


    // Instances of stubs used to access various EPIC web services
    PersonnelManagementStub stub2012 = null;
    /**
     * These stubs are fully qualified because the import of the 2012 stub already claims the
     * simple name PersonnelManagementStub.
     */
    eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014 = null;
    eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub stub2015 = null;
    eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub stub2016 = null;
    eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub stub2017 = null;
    UserStub stubUser2011 = null;




	private Calendar mumpsEpoch = null; //used to convert dates which are expressed as number of days since the MUMPS epoch
	boolean isSetPwd = false;
	String epicDateFormatString = "MM/dd/yy";
	/**
	 * This is built once from the initial pattern, so changing epicDateFormatString later does not
	 * change it. SimpleDateFormat keeps mutable state, so this one instance must not be used from
	 * several threads without synchronisation. With "yy", a two-digit year is placed in
	 * SimpleDateFormat's window of 80 years before and 20 years after the time the format was
	 * created.
	 */
	private DateFormat epicDateFormat = new SimpleDateFormat(epicDateFormatString);

	private GetRecordsResultType result;
	private int getRecordsCallsThreshold;
	private int getRecordsCallsNum = 0;
    private int pageSize;
	boolean isLockCodesRefreshRequired = true;
	private Map<String, String> inBasketClassificationsMap = new HashMap<String, String>();
	private Map<String, String> blockReasonCodesMap = new HashMap<String, String>();
	private Map<String, Map<String, Object>> existingLinkedTemplateConfigMap = new HashMap<String, Map<String, Object>>();
	private boolean skipUpdate = false; //this is set to true if update is aborted due to errors
	private boolean isAuthenticate = false; //set to true if authenticate method is invoked on the connector





    public static final String ATTR_INTERNAL = "Internal";
    public static final String ATTR_EXTERNAL = "External";
    public static final String ATTR_LINKEDTEMPLATEIDNAMEMAP = "LinkedTemplateIDNameMap";
    public static final String ATTR_NAME = "Name";
    public static final String ATTR_SYSTEMLOGINID = "SystemLoginID";
    public static final String ATTR_SYSTEMLOGIN_TYPE = "SystemLogin";
    public static final String ATTR_USERALIAS = "UserAlias";
    public static final String ATTR_ISACTIVE = "IsActive";
    /**
     * This is the same string as START_DATE, and ATTR_ENDDATE matches END_DATE. ATTR_NAME matches
     * NAME, and ATTR_BLOCKSTATUS matches BLOCK_STATUS.
     */
    public static final String ATTR_STARTDATE = "StartDate";
    public static final String ATTR_ISPWDCHANGEREQD = "IsPasswordChangeRequired";
    public static final String ATTR_BLOCKSTATUS = "BlockStatus";
    public static final String ATTR_DEFAULTLOGINDEPTID = "DefaultLoginDepartmentID";
    public static final String ATTR_AUTHENTICATION = "AuthenticationConfigurationID";
    public static final String ATTR_LINKEDPROVIDERID = "LinkedProviderID";
    public static final String ATTR_LINKEDSUBTEMPLATEIDS = "LinkedSubtemplateIDs";
    private static final String ATTR_LINKEDSUBTEMPLATEIDNAMEMAP = "LinkedSubTemplateIDNameMap";
    private static final String ATTR_LINKEDSUBTEMPLATENAME = "LinkedSubTemplateName";
    public static final String ATTR_LINKEDTEMPLATEID = "LinkedTemplateID";
    public static final String ATTR_LINKEDTEMPLATECONFIG = "LinkedTemplateConfig";
    public static final String ATTR_LINKEDTEMPLATENAME = "LinkedTemplateName";
    public static final String ATTR_DEFAULTLINKEDTEMPLATEID = "DefaultLinkedTemplateID";
    /**
     * The 2014 keys are different strings from ATTR_LINKEDSUBTEMPLATEIDS and
     * ATTR_LINKEDTEMPLATEID.
     */
    public static final String ATTR_2014_LINKEDSUBTEMPLATEIDS = "UserSubtemplateIDs";
    public static final String ATTR_2014_LINKEDTEMPLATEID = "LinkedTemplatesConfig";
    public static final String ATTR_USERROLES = "UserRoles";
    public static final String ATTR_EXTERNALIDENTIFIERS = "ExternalIdentifiers";
    public static final String ATTR_EXTERNALIDENTIFIER_TYPE = "ExternalIdentifier_type";
    public static final String ATTR_CUSTOMDICTIONARIES = "CustomUserDictionaries";
    public static final String ATTR_CUSTOMDICTIONARY_INDEX = "CustomUserDictionary_index";
    public static final String ATTR_NOTES = "Notes";
    public static final String ATTR_CONTACTDATE = "ContactDate";
    public static final String ATTR_USERDICTIONARYPATH = "UserDictionaryPath";
    public static final String ATTR_LDAPOVERRIDEID = "LDAPOverrideID";
    public static final String ATTR_USERID = "UserID";
    public static final String ATTR_ENDDATE = "EndDate";
    public static final String ATTR_REPORTGROUPER1 = "ReportGrouper1";
    public static final String ATTR_REPORTGROUPER2 = "ReportGrouper2";
    public static final String ATTR_REPORTGROUPER3 = "ReportGrouper3";
    public static final String ATTR_CONTACTCOMMENT = "ContactComment";
    /**
     * This has the same value as ATTR_EXTERNAL but is a separate constant, so editing one leaves
     * the other unchanged.
     */
    public static final String ATTR_USERIDTYPE_VALUE = "External";
    public static final String ATTR_USERIDTYPE = "UserIDType";
    public static final String ATTR_USER_INTERNALID = "UserInternalID";
    /**
     * This differs from ATTR_ISACTIVE and ISACTIVE only in the case of the first letter. String
     * keys compare case-sensitively, so the two are not interchangeable.
     */
    public static final String ATTR_FILTER_ISACTIVE = "isActive";
    public static final String ATTR_IIQ_DISABLED = "IIQ_DISABLED";
    public static final String ATTR_PASSWORD = "*password*";
    public static final String ATTR_USERROLE_IDS = "UserRoleIDs";
    //The below constant is used to store map of InBasket Classifications map
    //to their Ids.
    private static final String ATTR_INBASKETCLASSFICATIONMAP = "inBasketClassificationsMap";
    private static final String ATTR_USERPARTITIONS = "userPartitions";
    public static final String ATTR_USER_PHOTO_PATH="UserPhotoPath";
    public static final String ATTR_SEX = "Sex";
    public static final String ATTR_FORCE_PASSWORD_CREATION = "ForceContactCreation";

    public static final String ATTR_PROVIDER_AT_LOGIN_OPTION = "ProviderAtLoginOption";
    
    public static final String ATTR_CATEGORY_REPORT_GROUPER1 = "CategoryReportGrouper1";
    public static final String ATTR_CATEGORY_REPORT_GROUPER2 = "CategoryReportGrouper2";
    public static final String ATTR_CATEGORY_REPORT_GROUPER3 = "CategoryReportGrouper3";
    public static final String ATTR_CATEGORY_REPORT_GROUPER4 = "CategoryReportGrouper4";
    public static final String ATTR_CATEGORY_REPORT_GROUPER5 = "CategoryReportGrouper5";
    public static final String ATTR_CATEGORY_REPORT_GROUPER6 = "CategoryReportGrouper6";
    /**
     * The value is the leading part of the six names above. "CategoryReportGrouper" + "4" gives
     * ATTR_CATEGORY_REPORT_GROUPER4.
     */
    public static final String CATEGORY_REPORT_GROUPER_SUFFIX = "CategoryReportGrouper";
    public static final String ATTR_USER_GROUPS="UserGroups";
    public static final String ATTR_BI_DEFAULT_USER="BIDefaultUser";

       // Attributes related to UserComplexName object
       public static final String USER_COMPLEX_NAME ="UserComplexName";
       public static final String ATTR_ACADEMICTITLE = "UserComplexName_AcademicTitle";
       public static final String ATTR_FATHER_NAME = "UserComplexName_FatherName";
       public static final String ATTR_FIRST_NAME =  "UserComplexName_FirstName";
       public static final String ATTR_GIVEN_NAME_INTIALS = "UserComplexName_GivenNameInitials";
       public static final String ATTR_GRANDFATHER_NAME = "UserComplexName_GrandfatherName";
       public static final String ATTR_LAST_NAME = "UserComplexName_LastName";
       public static final String ATTR_MIDDLE_NAME = "UserComplexName_MiddleName";
       public static final String ATTR_LAST_NAME_PREFIX = "UserComplexName_LastNamePrefix";
       public static final String ATTR_PRIMARY_TITLE = "UserComplexName_PrimaryTitle";
       public static final String ATTR_SPOUSE_LAST_NAME = "UserComplexName_SpouseLastName";
       public static final String ATTR_SPOUSE_LAST_NAME_FIRST = "UserComplexName_SpouseLastNameFirst";
       public static final String ATTR_SPOUSE_PREFIX = "UserComplexName_SpousePrefix";
       public static final String ATTR_SUFFIX = "UserComplexName_Suffix";
       /**
        * The value is the leading part of each name above. "UserComplexName_" + "LastName" gives
        * ATTR_LAST_NAME.
        */
       public static final String USER_COMPLEX_NAME_SUFFIX = "UserComplexName_";


        // Attributes related to EmployeeDemographics object
       public static final String ATTR_EMPLOYEE_DEMOGRAPHICS ="EmployeeDemographics";
       public static final String ATTR_EMPLOYEE_DEMOGRAPHIC1 = "EmployeeDemographic1";
       public static final String ATTR_EMPLOYEE_DEMOGRAPHIC2 = "EmployeeDemographic2";
       public static final String ATTR_EMPLOYEE_DEMOGRAPHIC3 = "EmployeeDemographic3";

       /**
        * Combining this with a demographic name and "_" gives the longer prefixes below.
        * "EmployeeDemographics_" + "EmployeeDemographic1" + "_" equals
        * EMPLOYEE_DEMOGRAPHICS_DEMOGRAPHIC1_PREFIX.
        */
       public static final String EMPLOYEE_DEMOGRAPHICS_PREFIX = "EmployeeDemographics_";
       public static final String EMPLOYEE_DEMOGRAPHICS_INDEX_PREFIX = "EmployeeDemographics_Index_";
       public static final String EMPLOYEE_DEMOGRAPHICS_DEMOGRAPHIC1_PREFIX = "EmployeeDemographics_EmployeeDemographic1_";
       public static final String EMPLOYEE_DEMOGRAPHICS_DEMOGRAPHIC2_PREFIX = "EmployeeDemographics_EmployeeDemographic2_";
       public static final String EMPLOYEE_DEMOGRAPHICS_DEMOGRAPHIC3_PREFIX = "EmployeeDemographics_EmployeeDemographic3_";

       //Attributes related to CommunityUser object
       public static final String ATTR_WEB_EXTERNAL_ID = "CommunityUser_WebExternalIdentifier";
       public static final String ATTR_RECIEVE_EXTERNAL_EMAIL = "CommunityUser_ReceiveExternalEmail";
       public static final String ATTR_RECIEVE_GROUP_NOTIFICATIONS = "CommunityUser_ReceiveGroupNotifications";
       public static final String ATTR_DEACTIVATED = "CommunityUser_Deactivated";
       public static final String ATTR_SITE_MANAGER_CONTEXTS = "CommunityUser_SiteManagerContexts";
       public static final String ATTR_USER_CONTEXTS = "CommunityUser_UserContexts";
       /**
        * The value is the leading part of each CommunityUser name above. "CommunityUser_" +
        * "Deactivated" gives ATTR_DEACTIVATED.
        */
       public static final String COMMUNITY_USER_SUFFIX = "CommunityUser_";



       public static final String ATTR_EMAIL_ADDRESS = "EmailAddress";
       public static final String ATTR_PHONE_NUMBER = "PhoneNumber";
       public static final String ATTR_FAX_NUMBER = "FaxNumber";


       public static final String ATTR_UPDATE_LINKEDPROVIDER_RECORD="UpdateLinkedProviderRecord";       

    //	Attributes related to Address object
       public static final String ATTR_ADDRESS_CITY = "Address_City";
       public static final String ATTR_ADDRESS_COUNTRY = "Address_Country";
       public static final String ATTR_ADDRESS_COUNTY = "Address_County";
       public static final String ATTR_ADDRESS_DISTRICT = "Address_District";
       public static final String ATTR_ADDRESS_HOUSE_NUMBER = "Address_HouseNumber";
       public static final String ATTR_ADDRESS_LINES = "Address_Lines";
       public static final String ATTR_ADDRESS_STATE = "Address_State";
       public static final String ATTR_ADDRESS_ZIPCODE = "Address_ZipCode";
       /**
        * The value is the leading part of each address name above. "Address_" + "City" gives
        * ATTR_ADDRESS_CITY.
        */
       public static final String ADDRESS_SUFFIX = "Address_";

       /**
        * Arrays.asList gives a fixed-size list. set() works, but add() or remove() throws
        * UnsupportedOperationException even though the field is final.
        */
       public static final List<String> USERDEMOGRAPHICS_ATTRIBUTES = Arrays.asList(new String[] { ATTR_EMAIL_ADDRESS,ATTR_PHONE_NUMBER,ATTR_FAX_NUMBER,ATTR_UPDATE_LINKEDPROVIDER_RECORD});

       //report selection criteria attributes
       public static final String ATTR_REPORT_AUTH_SERVICE_AREAS = "ReportAuthorizedServiceAreas";
       public static final String ATTR_REPORT_AUTH_LOCATIONS = "ReportAuthorizedLocations";
       public static final String ATTR_REPORT_AUTH_DEPARTMENTS = "ReportAuthorizedDepartments";
       public static final String ATTR_REPORT_AUTH_DEPARTMENT_GROUPS = "ReportAuthorizedDepartmentGroups";
       public static final String ATTR_REPORT_AUTH_USERS = "ReportAuthorizedUsers";
       public static final String ATTR_REPORT_AUTH_PROVIDERS = "ReportAuthorizedProviders";
       
       /**
        * This is fixed-size for the same reason as USERDEMOGRAPHICS_ATTRIBUTES: elements can be
        * replaced but not added or removed.
        */
       public static final List<String> REPORT_SELECTION_CRITERIA_ATTRIBUTES = Arrays.asList(new String[] {ATTR_REPORT_AUTH_SERVICE_AREAS,ATTR_REPORT_AUTH_LOCATIONS,ATTR_REPORT_AUTH_DEPARTMENTS, 
    		   ATTR_REPORT_AUTH_DEPARTMENT_GROUPS, ATTR_REPORT_AUTH_USERS, ATTR_REPORT_AUTH_PROVIDERS});
       
       // Attributes related to Login department
        public static final String ATTR_PREFERRED_LOGIN_DEPT = "PreferredLoginDepartments";
       public static final String ATTR_LOGIN_DEPT_FILTER_LIST = "LoginDepartmentFilterList";
       public static final String ATTR_LOGIN_DEPT_FILTER_SETTING = "LoginDepartmentFilterSetting";
       /**
        * This is also fixed-size. Adding a login department attribute means editing this array.
        */
       public static final List<String> LOGIN_DEPT_ATTRIBUTES = Arrays.asList(new String[] { ATTR_PREFERRED_LOGIN_DEPT, ATTR_LOGIN_DEPT_FILTER_LIST,ATTR_LOGIN_DEPT_FILTER_SETTING});

    // Application configuration attributes
    public static final String APP_URL = "xmlURL";
    public static final String HTTP_HEADER_PROTOCOL_VERSION = "HttpHeaderProtocolVersion";
	public static final String ADDRESSSING_MODULE = "addressing";

	/**
	 * For 2012 and the common user service, the SOAP 1.1 path is the SOAP 1.2 path plus "/basic".
	 * For 2014 to 2017, the last segment "2014" becomes "basic_2014", and so on.
	 */
	public static final String ACCESS_PERSONNEL_STUB2012_URL_SOAP12 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc";
	public static final String ACCESS_PERSONNEL_STUB2012_URL_SOAP11 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic";
	public static final String ACCESS_PERSONNEL_STUB2014_URL_SOAP12 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2014";
	public static final String ACCESS_PERSONNEL_STUB2014_URL_SOAP11 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2014";
	public static final String ACCESS_PERSONNEL_STUB2015_URL_SOAP12 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2015";
	public static final String ACCESS_PERSONNEL_STUB2015_URL_SOAP11 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2015";
	public static final String ACCESS_PERSONNEL_STUB2016_URL_SOAP12 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2016";
	public static final String ACCESS_PERSONNEL_STUB2016_URL_SOAP11 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2016";
	public static final String ACCESS_PERSONNEL_STUB2017_URL_SOAP12 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2017";
	public static final String ACCESS_PERSONNEL_STUB2017_URL_SOAP11 = "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2017";
	public static final String ACCESS_COMMON_USER_STUB2011_URL_SOAP12 = "wcf/Epic.Common.GeneratedServices/User.svc";
	public static final String ACCESS_COMMON_USER_STUB2011_URL_SOAP11 = "wcf/Epic.Common.GeneratedServices/User.svc/basic";
	/**
	 * Unlike the wcf service paths above, this path begins with a slash.
	 */
	public static final String CORE_STUB_URL = "/httplistener.ashx";
	public static final String INI_TYPE = "EMP";
	public static final String APP_USER = "siteName";
	public static final String APP_PASSWORD = "password";
	public static final String APP_PAGESIZE = "pageSize";
	public static final String ITEM_MODE_APPEND = "Append";
	public static final String ITEM_MODE_REPLACE = "Replace";
	public static final String BLOCK_STATUS = "BlockStatus";
	public static final String BLOCK_STATUS_COMMENT = "BranobexBlocked";
	public static final String GETRECORDS_CALLS_THRESHOLD = "getRecordsCallsThreshold";
    public static final String EPIC_AXIS2_XML = "branobex_epic_connector_axis2.xml";
	public static final String EPIC_SECURITY_POLICY_XML = "epic_security_policy.xml";
	private static final String OBJECT_TYPE_LINKEDSUBTEMPLATE="linkedSubTemplate";


    //Default page size for get records search results
    public static final Integer DEFAULT_PAGE_SIZE = 500;
    public static final Integer DEFAULT_RECORD_CALLS_THRESHOLD = 5000;


	//EPIC Error message and codes
	private static final String EPIC_FAULTMESSAGE_START_TAG = "<faultstring xml:lang=\"en-US\">";
	private static final String EPIC_FAULTMESSAGE_END_TAG = "</faultstring>";
	private static final String NO_USER_FOUND_ERROR = "NO-USER-FOUND";
	private static final String LICENSE_NOT_FOUND_ERROR = "LICENSE-NOT-FOUND";
	private static final String PASSWD_PROTECTED = "PW-PROTECTED";
	private static final String ID_IN_USE_ERROR = "ID-IN-USE"; //error to test if while creating an user the identifier is already in use
	private static final String INVALID_RECORD_TYPE_ERROR = "INVALID-RECORD-TYPE";
	private static final String CHANGE_PWD_ERROR = "CHANGE-PASSWORD-ERROR";

	// Separators used to join ids and names together
	private static final String ID_NAME_SEPARATOR = " ; ";
	/**
	 * Like the separator above, this includes spaces: "A = B" split on "=" gives "A " and " B".
	 */
	private static final String EQUALS = " = ";
	
	private static final String IDENTIFIER = "Identifier";
	private static final String IDENTIFIER_TYPE = "IdentifierType";
	/**
	 * This is the same string as ATTR_ISACTIVE and ISACTIVE.
	 */
	private static final String IS_IDENTIFIER_ACTIVE = "IsActive";
	private static final String INDEX = "Index";
	private static final String VALUE = "Value";
	private static final String ID = "Id";
	private static final String NAME="Name";
	private static final String START_DATE="StartDate";
	private static final String END_DATE="EndDate";
	private static final String LOGIN_TYPES = "LoginTypes";
	private static final String LINKED_TEMPLATE_CONFIG_SEPARATOR = "#";
	private static final String LINKED_TEMPLATE_CONFIG_WILDCARD = "*";
	private static final String COMMA = ",";
	private static final String ATTR_STATUS = "Status";
	private static final String STATUS_INACTIVE = "Inactive";
    public static final String ISACTIVE = "IsActive";
    private static final String LOCK_REASON_CODE = "lockReasonCode";
    private static final String DEFAULT_LOCK_REASON_CODE = "10";
    public static final String ISBLOCKED = "IsBlocked";
    public static final String BLOCK_COMMENT = "BlockComment";
    public static final String BLOCK_REASON = "BlockReason";
    private static final String BLOCK_CODES_ITEM = "55";
    public static final String ATTR_INBASKETCLASSFICATIONS = "InBasketClassifications";
    private static final String INBASKET_CLASSIFICATION_ITEM = "450";

    private static final String OBJECT_TYPE_INBASKET = "InBasketClassification";
    private static final String OBJECT_TYPE_DEPARTMENT = "Department";
     public static final String INI_TYPE_DEP = "DEP";
     public static final String ATTR_EXTERNAL_ID="ExternalID";

     private static final String DEFAULT="default";
     private static final String NUMBER ="Number";
     private static final String TITLE="Title";
     private static final String ABBREVIATION = "Abbreviation";

     //Constant to define ini init parameter account pattern for searching accounts.
     private static final String SEARCH_ACCOUNT_PATTEREN = "searchAccountsPatternString";

     //for indicating type of web service used to access Epic
     private static final String WEB_SERVICE_TYPE_PERSONNEL_MANAGEMENT = "PersonnelManagement";
     private static final String WEB_SERVICE_TYPE_COMMON_USER = "CommonUser";

	/**
	 * Connector constructor.
	 */
	public EPICConnector() throws Exception {

	}

    /**
     * super(config, log) has to run first. The debug check then reads the log parameter directly,
     * so a null log throws here.
     */
    public EPICConnector(ConnectorConfig config, Log log) throws Exception {
        super(config, log);
        if (log.isDebugEnabled()) {
            log.debug("Inside default constructor of Epic Connector");
        }
    }



	/**
	 * This method should verify that the data used to configure the connector
	 * is valid and that the connector can connect using the given parameters.
	 *
	 * @throws ConnectorException if the attempt to test the connection throws an exception.
	 *                            The exception should have as much descriptive information
	 *                            as possible.
	 */
    @Override
	public void testConnection()  {
        if (log.isDebugEnabled()) {
            log.debug("Enter testConnection()...");
        }

        try
        {
            // verifyAdminUser runs only after the 2014 module connects. If connecting throws, the
            // admin check is never reached.
            connectPersonnelManagement2014Module();
            verifyAdminUser();

        } catch (ConnectorException e) {
            if (log.isErrorEnabled())
                log.error("TestConnection failed. " + e.getMessage(), e);
            // Rethrown unchanged so it is not wrapped a second time. Any other exception reaches
            // the caller as a ConnectorException with the original as its cause. This catch must
            // stay above the general one.
            throw e;

        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
            if (log.isErrorEnabled())
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exit testConnection()...");
        }
	}




	/**
	 * This method should construct an iterator for the given object type.
	 *
	 * @param filter or null if the filter has not been specified
	 *
	 * @return iterator over the object data
	 *
	 * @throws ConnectorException if the attempt to iterate throws an exception
	 * The exception should have as much descriptive information
	 * as possible.
	 */

    @Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
    {
        if (log.isDebugEnabled()) {
                log.debug("Entering iterate()...");
        }

		try
		{
            // The connection and admin check come before the core ini is chosen, in the same order
            // as testConnection. If either throws, no core setup is attempted.
            connectPersonnelManagement2014Module();
			verifyAdminUser();

            // With the constant on the left, a null objectType takes the EMP branch instead of
            // throwing. Only "Department" selects the DEP ini; every other object type uses EMP.
            if ( OBJECT_TYPE_DEPARTMENT.equals(objectType)) {
                initialiseCoreEPICVariables(INI_TYPE_DEP);//initialise coreStub to Department ini
            } else {
                 initialiseCoreEPICVariables(INI_TYPE); //initialise coreStub to Employees ini
            }

			// The values are copied into a new list, so the list does not grow or shrink if the
			// map from getObjectsMap() later gains or loses entries. The entry maps themselves are
			// shared, not copied. The plain iterator is kept in the field and is wrapped before it
			// is returned.
			iterator = new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
		}
		catch(ConnectorException e)
		{
			if (log.isErrorEnabled())
            	    log.error("Aggregation failed for " + objectType + ". " + e.getMessage(), e);
			// Both failure paths call close() before rethrowing. The success path returns without
			// calling it.
			close();
			throw e;
		}
		catch(Exception e)
		{
			// objectType is concatenated as is, so a null value shows up as "null" in the message.
			ConnectorException ex = new ConnectorException("Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
			if (log.isErrorEnabled())
                	    log.error(ex.getMessage(), ex);
			close();
			throw ex;
		}
            if (log.isDebugEnabled()) {
                log.debug("Exiting iterate()...");
               }
            // Callers get the PagingIterator, not the raw iterator stored in the field.
            return  new PagingIterator(iterator);
	}




}
