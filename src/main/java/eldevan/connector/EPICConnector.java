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
import connector.common.Util;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Partition;
import eldevan.connector.Epic.webservices.core.CategoryType;
import eldevan.connector.Epic.webservices.core.GetCategoriesResultType;
import eldevan.connector.Epic.webservices.core.ResultRecordType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage;
import eldevan.Schema;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfigOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.ViewCurrentReportSelectionCriteria;
import eldevan.connector.Epic.webservices.personnelmanagement2015.ViewCurrentReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewUserGroupsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewCommunityUser;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewLoginDepartments;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewUserGroups;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewUserGroupsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_ViewBIDefaultUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_ViewBIDefaultUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementViewBIDefaultUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewBIDefaultUser;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewBIDefaultUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut;
import java.util.Date;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUserResponseE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementCreateUser2Response;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import eldevan.ConnectionFailedException;
import eldevan.InsufficientPermissionException;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.Address;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.IUser2011_UpdateUserDemographics_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UpdateUserDemographics;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UpdateUserDemographicsResponse;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserUpdateUserDemographicsResponse;
import org.apache.axiom.om.OMException;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.SetReportSelectionCriteria;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateUserGroups_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateUserGroups_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateLoginDepartments;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateUserGroups;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_UpdateBIDefaultUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.UpdateBIDefaultUser;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserResponseE;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateCommunityUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateCommunityUser;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalPassword;
import eldevan.connector.Epic.webservices.personnelmanagement2012.DeleteUser;
import eldevan.connector.Epic.webservices.personnelmanagement2012.DeleteUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserExternalPasswords_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserExternalPasswords_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementDeleteUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementSetUserExternalPasswordsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserExternalPasswords;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserExternalPasswordsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_DeleteUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_DeleteUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ViewUserE;
import org.apache.axis2.context.ConfigurationContext;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;
import eldevan.Axis2ConfigurationContextFactory;
import eldevan.connector.Epic.webservices.core.RecordStateEnumType;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import branobex.tools.SensitiveTraceReturn;
import eldevan.connector.Epic.webservices.core.CategorySearchCriteriaType;
import eldevan.connector.Epic.webservices.core.ResultRecordFieldType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ViewUserResponseE;
import java.util.LinkedHashMap;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ForcePasswordChange;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ForcePasswordChangeResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementForcePasswordChangeResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetup;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup;
import eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfig;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_ForcePasswordChange_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_ForcePasswordChange_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserPassword_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementSetUserPasswordResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserPassword;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserPasswordResponse;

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

  /*
   * Splits the list of users into partitions, either by the configured
   * partition count or by the suggested partition count, and stores the
   * users and in-basket classifications of each partition as attributes.
   */
  @Override
  public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) {
    List<Partition> partitions = new ArrayList<Partition>();
    List<String> usersList = new ArrayList<String>();
    ResultRecordType[] records = null;
    List<List<String>> partitionList = new ArrayList<List<String>>();
    try {
      if (!"account".equals(getObjectType())) {
        throw new InvalidConfigurationException("Cannot detect partitions for the object type ' " + objectType
            + ". The partitioned aggregation is supported only for the object type " + "account" + ".", null);
      }
      int partitionCount = 0;
      /*
       * If partition count not present in connector configuration then implement
       * auto partitioning mode.
       */
      if (config.getAttribute("partitionCount") == null) {
        if (log.isDebugEnabled())
          log.debug("Partitioning auto mode detected. ");
        // Auto mode: the caller's suggested count is used as is.
        partitionCount = suggestedPartitionCount;
      } else {
        /*
         * Default partition count is 1 if invalid or null listed in configuration
         */
        partitionCount = getInt("partitionCount", 1);
      }

      if (log.isDebugEnabled())
        log.debug("Number of partition to be created " + partitionCount);

      connectPersonnelManagement2014Module();
      verifyAdminUser();
      initialiseCoreEPICVariables("EMP");
      if (config.getSchema("InBasketClassification") != null) {
        if (log.isDebugEnabled()) log.debug("Fetching InBasketClassification.");
        GetCategoriesResultType categories = null;
        // This local shadows the field. It starts null to request the first page, and each
        // response supplies the state for the next page.
        CategorySearchStateType searchStateType = null;
        do {
          categories = getCategories(config.getString("siteName"), "450", searchStateType);
          searchStateType = categories.getSearchStateContext();
          CategoryType[] categoryTypeArray = categories.getCategories();

          for (CategoryType categoryType : categoryTypeArray) {
            if (Util.isNotNullOrEmpty(categoryType.getTitle())) {
              // Keyed by title, so a repeated title keeps the number from the last page read.
              inBasketClassificationsMap.put(categoryType.getTitle(), categoryType.getNumber());
            }
          }
        } while (searchStateType != null);
      }
      // The loop ends only once searchStateContext is null, so getBindingContext must advance or
      // clear that field on each page.
      do {
        String user = coreBinding.getUsername();
        records = getBindingContext(user);
        for (ResultRecordType rec : records) {
          usersList.add(rec.getID());
        }
      } while (searchStateContext != null);

      /*
       * Divide UserList into partitions by partition count
       */
      if (log.isDebugEnabled())
        log.debug("Total no users: " + usersList.size());
      int noofUsers = usersList.size();
      // Chunk size is rounded up so every user lands in a chunk. Example: 10 users and 3
      // partitions give 10 / 3 = 3, remainder 1, so 4, and chunks of 4, 4 and 2. A partition count
      // of 0 throws ArithmeticException, which the generic catch wraps.
      int chunckSize = noofUsers / partitionCount;
      if (noofUsers % partitionCount != 0) {
        chunckSize += 1;
      }
      // Fewer partitions than requested can result: 9 users and 6 partitions give a chunk size of
      // 2 and only 5 partitions. With no users the loop never runs.
      for (int i = 0; i < noofUsers; i += chunckSize) {
        partitionList.add(
            new ArrayList(usersList.subList(i, i + chunckSize >= usersList.size() ? usersList.size() : i + chunckSize)));
      }
      for (int i = 0; i < partitionList.size(); i++) {
        if (log.isDebugEnabled())
          log.debug(i + " partitionList " + partitionList.get(i));
        Partition partition = new Partition();
        partition.setSize(partitionCount);
        partition.setName("Epic Connector Partition " + (i + 1));
        // Every partition gets the same map instance of category titles to numbers.
        partition.setAttribute("inBasketClassificationsMap", inBasketClassificationsMap);
        partition.setAttribute("userPartitions", partitionList.get(i));
        partition.setObjectType(objectType);
        partitions.add(partition);
      }
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error(
            "Cannot detect partitions for the '" + objectType + "'. Partitioned aggregation failed. " + e.getMessage(),
            e);
      // Every failure path calls close() before rethrowing.
      close();
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException("Cannot detect partitions for the object type '" + objectType
          + "'. Partitioned aggregation failed. " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      close();
      throw ex;
    }
    // No users means no partitions, and null is returned instead of an empty list.
    return !partitions.isEmpty() ? partitions : null;
  }

  /*
   * The iterator API invokes iterate for each partition and read data from them.
   */
  @Override
  public Iterator<Map<String, Object>> iterate(Partition partition) {
    List<String> usersList = new ArrayList<String>();
    Map<String, Object> attrMap = new HashMap<String, Object>();
    try {
      /*
       * Read userlist from partition
       */
      partition.getObjectType();
      // This replaces the instance map with the one carried by the partition, so read() finds it
      // non-empty and does not fetch categories again.
      inBasketClassificationsMap = (Map<String, String>) partition.get("inBasketClassificationsMap");
      usersList = (List<String>) partition.get("userPartitions");
      // Counts only inactive accounts; pattern mismatches and failed reads are not counted.
      int skippedAcct = 0;
      if (log.isDebugEnabled())
        log.debug("UsersList size in iterate(partition) " + usersList.size());
      /*
       * Handle Search Accounts pattern attribute
       */
      String searchAccountsPatternString = config.getString("searchAccountsPatternString");
      Pattern searchPattern = null;
      Matcher matcher = null;
      if (null != searchAccountsPatternString) {
        searchPattern = Pattern.compile(searchAccountsPatternString);
      }
      /*
       * Read data from each userId in the list
       */
      for (String userID : usersList) {
        if (log.isDebugEnabled())
          log.debug("Iterate Partition userID " + userID);
        try {
          attrMap = read(userID);
          // Inactive accounts are still read; they are dropped only after their attributes show
          // them disabled.
          if (config.getBoolean("isActive")) {
            /*
             * Account is to be aggregated only when it is active
             */
            if (otob(attrMap.get("*disabled*"))) {
              skippedAcct++;
              if (log.isDebugEnabled())
                log.debug("Skipping inactive account '" + userID + "'.");
              continue;
            }
          }
          /*
           * Apply the search pattern on account names and filter out accounts that do not
           * match the given patterns
           */
          if (null != searchPattern && null != userID) {
            // find() matches anywhere in the trimmed id, so pattern "adm" also accepts "xadmin".
            // Anchor the pattern to match whole ids.
            matcher = searchPattern.matcher(userID.trim());
            if (!matcher.find()) {
              if (log.isDebugEnabled())
                log.debug("Skipping Account '" + userID + "'. Does not match pattern: " + searchAccountsPatternString);
              continue;
            }
          }
          // UserID is filled with the trimmed id only when read() did not supply one.
          if (null == attrMap.get("UserID") && null != userID)
            attrMap.put("UserID", userID.trim());
          // Keyed by the untrimmed userID; a repeated id replaces the earlier record. The map is
          // not cleared here.
          recordsMap.put(userID, attrMap);
        } catch (ConnectorException e) {
          // A RemoteException or a ViewUser internal fault aborts the whole partition. Any other
          // read failure is logged and only that user is skipped.
          if ((e.getCause() instanceof RemoteException)
              || (e.getCause() instanceof IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage)) {
            throw e;
          } else {
            if (log.isWarnEnabled())
              log.warn("Failed to retrieve the account details for the user: " + userID + " , Output: " + e.getMessage(),
                e);
          }
        }
      }
      if (log.isDebugEnabled())
        log.debug("recordsMap size " + recordsMap.size() + " skippedAcct " + skippedAcct);
      iterator = new ArrayList<Map<String, Object>>(recordsMap.values()).iterator();
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error("Partitioned aggregation failed for the object type '" + this.objectType + "'. " + e.getMessage(), e);
      close();
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException(
          "Partitioned aggregation failed for the object type '" + this.objectType + "'. " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      close();
      throw ex;
    }
    return new PagingIterator(iterator);

  }

  /*
   * Returns an iterator over the next page of objects while a search state
   * context is still open; otherwise returns the current iterator.
   */
  public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
    if (log.isDebugEnabled())
      log.debug("Entering IterateNextPage()...");
    try {
      // The iterator is refreshed only while a record or category search state is open. Otherwise
      // the previous iterator, possibly null, is returned.
      if ((null != searchStateContext || null != searchStateType)) {
        iterator = getObjectsMap().values().iterator();
      }
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error("Aggregation failed for " + objectType + ". " + e.getMessage(), e);
      close();
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException("Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      close();
      throw ex;
    }
    if (log.isDebugEnabled())
      log.debug("Exiting IterateNextPage()...");
    return iterator;
  }

  /*
   * Read account by user id.
   */
  @Override
  public Map<String, Object> read(String nativeIdentifier) {
    if (log.isDebugEnabled())
      log.debug("Entering read()...");
    Map<String, Object> objectMap = null;
    try {
      // Null or empty identifiers are rejected before trimming.
      if (Util.isNullOrEmpty(nativeIdentifier))
        throw new InvalidRequestException("UserID is required.", null, null);
      // Remove surrounding whitespace from the identifier
      nativeIdentifier = nativeIdentifier.trim();
      if (log.isDebugEnabled())
        log.debug("Read the " + objectType + " '" + nativeIdentifier + "'.");
      connectPersonnelManagement2014Module();
      // Admin verification runs only until isAuthenticate is set, unlike getIteratorPartitions,
      // which always verifies.
      if (!isAuthenticate)
        verifyAdminUser();
      if (log.isDebugEnabled()) log.debug("Fetching getInBasketClassificationMap.");
      // Categories are fetched only while the map is still empty.
      if ((config.getSchema("InBasketClassification") != null) && (Util.isEmpty(inBasketClassificationsMap))) {
        GetCategoriesResultType categories = null;
        CategorySearchStateType searchStateType = null;
        do {
          categories = getCategories(config.getString("siteName"), "450", searchStateType);
          searchStateType = categories.getSearchStateContext();
          CategoryType[] categoryTypeArray = categories.getCategories();

          for (CategoryType categoryType : categoryTypeArray) {
            if (Util.isNotNullOrEmpty(categoryType.getTitle())) {
              inBasketClassificationsMap.put(categoryType.getTitle(), categoryType.getNumber());
            }
          }
        } while (searchStateType != null);
      }
      objectMap = prepareAccountRO(nativeIdentifier);
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error("Failed to read the " + objectType + " '" + nativeIdentifier + "'. " + e.getMessage(), e);
      // Unlike the aggregation methods, read does not call close() on failure.
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException(
          "Failed to read the " + objectType + " '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      throw ex;
    }
    if (log.isDebugEnabled())
      log.debug("Exiting Read()...");
    return objectMap;
  }

	/**
	 * Builds the account map for one user, filling only attributes named in the "account" schema.
	 * UserID is the exception and is always added. If the user lookup returns null, the map is
	 * returned empty, never null.
	 */
	private Map<String, Object> prepareAccountRO(String userId) {
		
    	if(log.isDebugEnabled()) log.debug("Entering prepareAccountRO()...");
    		
        PersonnelManagementViewUser2Response response = getViewUserResponse(userId);
        // Attribute order comes from the schema. The only step that depends on seeing all
        // attributes first is the linked-template handling after the loop.
        List<Schema.Attribute> schemaAttributes = config.getSchema("account").getAttributes();
        Map<String, Object> accountMap = new HashMap<String, Object>();
        
        // Each secondary lookup has a result and a "tried" flag. The flag ensures the lookup runs
        // at most once per call, even when it returns null. A null result then makes every
        // attribute in that group be skipped without another request.
        PersonnelManagementViewCommunityUserResponse viewCommunityUserResult = null;
        boolean isviewCommunityUserTried = false;

        PersonnelManagementViewCurrentReportSelectionCriteriaResponse viewCurrentReportSelectionCriteriaResult = null;
        boolean isViewCurrentReportSelectionCriteriaTried = false;

        PersonnelManagementViewLoginDepartmentsResponse loginDeptResult =null;
        boolean isviewLoginDeptTried = false;
        
        if (response != null) {
        	if(log.isDebugEnabled()) log.debug("Response received for the user '"+response.getName()+"'.");

        	boolean linkedTemplateIdSchemaExists = false;
        	boolean linkedTemplateConfigSchemaExists = false;
            // UserID is always stored, trimmed, whether or not the schema lists it. The loop's
            // UserID and UserInternalID branch only logs, so UserInternalID never appears in the
            // map.
            accountMap.put("UserID", userId.trim());
        	
        	for (Schema.Attribute attribute : schemaAttributes) {
				
        		if(log.isDebugEnabled()) log.debug("Looking for schema attribute '"+attribute.getName()+"'.");
				if (attribute.getName().equalsIgnoreCase("UserID")	|| attribute.getName().equalsIgnoreCase("UserInternalID")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+userId+"'.");
				}else if (attribute.getName().equalsIgnoreCase("UserIDType")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+"External"+"'.");
					accountMap.put("UserIDType", "External");
				}else if (attribute.getName().equalsIgnoreCase("Name")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+response.getName()+"'.");
					accountMap.put("Name", response.getName());
				}else if (attribute.getName().equalsIgnoreCase("IsPasswordChangeRequired")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+response.getIsPasswordChangeRequired()+"'.");
					accountMap.put("IsPasswordChangeRequired", response.getIsPasswordChangeRequired());
				}else if(attribute.getName().equalsIgnoreCase("AuthenticationConfigurationID")){
					String authId = getAuthConfigId(response);
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+authId+"'.");
					if(authId != null){
						accountMap.put("AuthenticationConfigurationID", authId);
					}
				}else if(attribute.getName().equalsIgnoreCase("DefaultLoginDepartmentID")) {
					// Joins every External-typed default login department ID with commas. For
					// example, External IDs "10" and "20" give "10,20". With no matches the value
					// stays "" and is still stored.
					String defaultDeptVal = "";
					ArrayOfIDType defaultLoginDepts = response.getDefaultLoginDepartmentID();
					if (defaultLoginDepts != null && defaultLoginDepts.getIDType() != null && defaultLoginDepts.getIDType().length > 0) {
						IDType[] idTypes = defaultLoginDepts.getIDType();
						for (IDType defaultDeptObj : idTypes) {
							if (defaultDeptObj.getType().equalsIgnoreCase("External")) {
								defaultDeptVal += defaultDeptObj.getID();
								defaultDeptVal += ",";
							}
						}
						// drop the trailing separator
						if (defaultDeptVal.endsWith(",")) {
							defaultDeptVal = defaultDeptVal.substring(0, defaultDeptVal.length() - 1);
						}
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+defaultDeptVal+"'.");
					accountMap.put("DefaultLoginDepartmentID", defaultDeptVal);
				}else if (attribute.getName().equalsIgnoreCase("LinkedProviderID")){
					// Only the first External-typed provider ID is kept. When there is none, null
					// is stored under the key rather than leaving the key out.
					String linkedProvIDVal = null;
					ArrayOfIDType linkedProviderIDs = response.getLinkedProviderID();
					if (linkedProviderIDs != null && linkedProviderIDs.getIDType()!=null && linkedProviderIDs.getIDType().length > 0) {
						for (IDType linkedProvID : linkedProviderIDs.getIDType()) {
							if (linkedProvID.getType() != null && linkedProvID.getType().equalsIgnoreCase("External")) {
								linkedProvIDVal = linkedProvID.getID();
								break;
							}
						}
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+linkedProvIDVal+"'.");
					accountMap.put("LinkedProviderID", linkedProvIDVal);
				}else if(attribute.getName().equalsIgnoreCase("LinkedTemplateID")){
					linkedTemplateIdSchemaExists = true;
				}else if(attribute.getName().equalsIgnoreCase("LinkedTemplateConfig")){
					linkedTemplateConfigSchemaExists = true;
				}else if(attribute.getName().equalsIgnoreCase("LinkedSubtemplateIDs")){
					parseResponseForLinkedSubTemplateID(accountMap, attribute, response);
				}else if(attribute.getName().equalsIgnoreCase("StartDate")){
					String startDateString = response.getStartDate();
					// StartDate is stored only when it has non-whitespace content, so a blank date
					// leaves the key absent rather than empty.
					if(startDateString != null && !startDateString.trim().isEmpty()) {
						accountMap.put("StartDate", startDateString);
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+startDateString+"'.");
				}else if(attribute.getName().equalsIgnoreCase("EndDate")){
					String endDateString = response.getEndDate();
					if(endDateString != null && !endDateString.trim().isEmpty()) {
						accountMap.put("EndDate", endDateString);
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+endDateString+"'.");
				}else if(attribute.getName().equalsIgnoreCase("UserAlias")){
					String userAlias = response.getUserAlias();
					// Unlike the dates, this check does not trim, so an alias made only of spaces
					// is stored.
					if (userAlias != null && !userAlias.isEmpty()) {
						accountMap.put("UserAlias", userAlias);
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+userAlias+"'.");
				}else if(attribute.getName().equalsIgnoreCase("SystemLoginID")){
					// Only the first ID typed SystemLogin is kept. When none is found, "" is
					// stored.
					String sysLoginIDVal = "";
					ArrayOfIDType userIdsArrays = response.getUserIDs();
					if(userIdsArrays!=null && userIdsArrays.getIDType() != null && userIdsArrays.getIDType().length> 0 ){
						IDType[] idTypes = userIdsArrays.getIDType();
						for (IDType sysLoginID : idTypes) {
							if(sysLoginID.getType() != null && sysLoginID.getType().equalsIgnoreCase("SystemLogin")){
								sysLoginIDVal = sysLoginID.getID();
								break;
							}
						}
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+sysLoginIDVal+"'.");
					accountMap.put("SystemLoginID", sysLoginIDVal);
				} else if (attribute.getName().equalsIgnoreCase("UserRoles")) {
					parseResponseForUserRoles(accountMap, attribute, response);
				} else if (attribute.getName().equalsIgnoreCase("ExternalIdentifiers")) {
					Object externalIdentifierObject = getExternalIdentifierOject(response, isUpdate);
					// The same isUpdate value selects both the helper's return shape and the cast
					// below. An empty or null result leaves the key absent.
					if (isUpdate) {
						Map<String, String> externalIdentifierMap = (Map<String, String>) externalIdentifierObject;
						if (externalIdentifierMap != null && !externalIdentifierMap.isEmpty()) {
							accountMap.put("ExternalIdentifiers", externalIdentifierMap);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'ExternalIdentifiers' , Value '" + externalIdentifierMap + "'.");
					} else {
						List<String> externalIdentifierList = (List<String>) externalIdentifierObject;
						if (externalIdentifierList != null && !externalIdentifierList.isEmpty()) {
							accountMap.put("ExternalIdentifiers", externalIdentifierList);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'ExternalIdentifiers' , Value '" + externalIdentifierList + "'.");
					}
				} else if (attribute.getName().equalsIgnoreCase("CustomUserDictionaries")) {
					Object custDirObject = getcustomUserDictionariesObject(response, isUpdate);
					if (isUpdate) {
						Map<String, String> customDictionaryMap = (Map<String, String>) custDirObject;
						if (customDictionaryMap != null && !customDictionaryMap.isEmpty()) {
							accountMap.put("CustomUserDictionaries", customDictionaryMap);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'CustomUserDictionaries' , Value '" + customDictionaryMap + "'.");
					} else {
						List<String> customDictionaryList = (List<String>) custDirObject;
						if (customDictionaryList != null && !customDictionaryList.isEmpty()) {
							accountMap.put("CustomUserDictionaries", customDictionaryList);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'CustomUserDictionaries' , Value '" + customDictionaryList + "'.");
					}
				} else if (attribute.getName().equalsIgnoreCase("ContactComment")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ContactComment' , Value '" + response.getContactComment() + "'.");
					accountMap.put("ContactComment", response.getContactComment());
				}else if (attribute.getName().equalsIgnoreCase("UserDictionaryPath")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'UserDictionaryPath' , Value '" + response.getUserDictionaryPath() + "'.");
					accountMap.put("UserDictionaryPath", response.getUserDictionaryPath());
				} else if (attribute.getName().equalsIgnoreCase("LDAPOverrideID")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'LDAPOverrideID' , Value '" + response.getLDAPOverrideID() + "'.");
					accountMap.put("LDAPOverrideID", response.getLDAPOverrideID());
				} else if (attribute.getName().equalsIgnoreCase("Notes")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'Notes' , Value '" + response.getNotes() + "'.");
					accountMap.put("Notes", response.getNotes());
				} else if (attribute.getName().equalsIgnoreCase("ReportGrouper1")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ReportGrouper1' , Value '" + response.getReportGrouper1() + "'.");
					accountMap.put("ReportGrouper1", response.getReportGrouper1());
				} else if (attribute.getName().equalsIgnoreCase("ReportGrouper2")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ReportGrouper2' , Value '" + response.getReportGrouper2() + "'.");
					accountMap.put("ReportGrouper2", response.getReportGrouper2());
				} else if (attribute.getName().equalsIgnoreCase("ReportGrouper3")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ReportGrouper3' , Value '" + response.getReportGrouper3() + "'.");
					accountMap.put("ReportGrouper3", response.getReportGrouper3());
				} else if (attribute.getName().equalsIgnoreCase("InBasketClassifications")) {
					// The key is added only when at least one classification is returned.
					ArrayList<String> inBasketClassificationsList = getUsersInBasketClassifications(response);
					if (inBasketClassificationsList != null && !inBasketClassificationsList.isEmpty()) {
						if (log.isDebugEnabled()) log.debug("Attribute 'InBasketClassifications' , Value '" + inBasketClassificationsList + "'.");
						accountMap.put("InBasketClassifications", inBasketClassificationsList);
					}
				} else if (attribute.getName().equalsIgnoreCase("IsActive")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'IsActive' , Value '" + response.getIsActive() + "'.");
					accountMap.put("IsActive", response.getIsActive());
				} else if (attribute.getName().equalsIgnoreCase("IsBlocked")) {
					// IsBlocked, BlockReason and BlockComment all read from the block status
					// object of the same response.
					if (log.isDebugEnabled()) log.debug("Attribute 'IsBlocked' , Value '" + response.getBlockStatus().getIsBlocked() + "'.");
					accountMap.put("IsBlocked", response.getBlockStatus().getIsBlocked());
				} else if (attribute.getName().equalsIgnoreCase("BlockReason")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'BlockReason' , Value '" + response.getBlockStatus().getReason() + "'.");
					accountMap.put("BlockReason", response.getBlockStatus().getReason());
				} else if (attribute.getName().equalsIgnoreCase("BlockComment")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'BlockComment' , Value '" + response.getBlockStatus().getComment() + "'.");
					accountMap.put("BlockComment", response.getBlockStatus().getComment());
				} else if (attribute.getName().equalsIgnoreCase("UserPhotoPath")) {
					accountMap.put("UserPhotoPath", response.getUserPhotoPath());
				} else if (attribute.getName().equalsIgnoreCase("Sex")) {
					accountMap.put("Sex", response.getSex());
				} else if (attribute.getName().equalsIgnoreCase("EmployeeDemographics")) {
					Object empDemographicsObject = getEmployeeDemographicsObject(response);
					// Unlike ExternalIdentifiers, this value is stored even when it is null or
					// empty.
					if(isUpdate) {
						accountMap.put("EmployeeDemographics", (Map<String, String>) empDemographicsObject);
					} else {
						accountMap.put("EmployeeDemographics", (List<String>) empDemographicsObject);
					}
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper1")) {
					// Each category grouper is stored as a list converted from the response's
					// string array.
					accountMap.put("CategoryReportGrouper1", convertArrayOfStringToList(response.getCategoryReportGrouper1()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper2")) {
					accountMap.put("CategoryReportGrouper2", convertArrayOfStringToList(response.getCategoryReportGrouper2()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper3")) {
					accountMap.put("CategoryReportGrouper3", convertArrayOfStringToList(response.getCategoryReportGrouper3()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper4")) {
					accountMap.put("CategoryReportGrouper4", convertArrayOfStringToList(response.getCategoryReportGrouper4()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper5")) {
					accountMap.put("CategoryReportGrouper5", convertArrayOfStringToList(response.getCategoryReportGrouper5()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper6")) {
					accountMap.put("CategoryReportGrouper6", convertArrayOfStringToList(response.getCategoryReportGrouper6()));
				} else if (attribute.getName().equalsIgnoreCase("ProviderAtLoginOption")) {
					accountMap.put("ProviderAtLoginOption", response.getProviderAtLoginOption());
				} else if(attribute.getName().startsWith("UserComplexName_")) {
					Object userComplexNameSubAtrributeValue = getUserComplexNameSubAtrributeValue(response.getUserComplexName(), attribute.getName());
					accountMap.put(attribute.getName(), userComplexNameSubAtrributeValue);
				}else if (attribute.getName().startsWith("CommunityUser_")) {
                    // The community user record is fetched only for the first CommunityUser_
                    // attribute met. Later ones reuse that result.
                    if (!isviewCommunityUserTried) {
                        isviewCommunityUserTried = true;
                        viewCommunityUserResult = getViewCommunityUserResult(userId);
                    }
                    if (viewCommunityUserResult != null) {
                        // These are prefix matches, but the map key is always the fixed base name.
                        // Any schema name that starts with one of these prefixes fills that single
                        // key.
                        if (attribute.getName().startsWith("CommunityUser_WebExternalIdentifier")) {
                            accountMap.put("CommunityUser_WebExternalIdentifier", viewCommunityUserResult.getWebExternalIdentifier());
                        } else if (attribute.getName().startsWith("CommunityUser_ReceiveExternalEmail")) {
                            accountMap.put("CommunityUser_ReceiveExternalEmail", viewCommunityUserResult.getReceiveExternalEmail());
                        } else if (attribute.getName().startsWith("CommunityUser_ReceiveGroupNotifications")) {
                            accountMap.put("CommunityUser_ReceiveGroupNotifications", viewCommunityUserResult.getReceiveGroupNotifications());
                        } else if (attribute.getName().startsWith("CommunityUser_Deactivated")) {
                            accountMap.put("CommunityUser_Deactivated", viewCommunityUserResult.getDeactivated());
                        } else if (attribute.getName().startsWith("CommunityUser_SiteManagerContexts")) {
							ArrayOfstring arrayOfSiteManagerContext = viewCommunityUserResult.getSiteManagerContexts();
							accountMap.put("CommunityUser_SiteManagerContexts", convertArrayOfStringToList((arrayOfSiteManagerContext)));
						} else if (attribute.getName().startsWith("CommunityUser_UserContexts")) {
							ArrayOfstring arrayOfUserContext = viewCommunityUserResult.getUserContexts();
							accountMap.put("CommunityUser_UserContexts", convertArrayOfStringToList((arrayOfUserContext)));
                        }
                    }
                    }else if(attribute.getName().equalsIgnoreCase("BIDefaultUser")) {
					accountMap.put("BIDefaultUser", getBIDefautlUser(userId));
				} else if(attribute.getName().equalsIgnoreCase("UserGroups")) {
					accountMap.put("UserGroups", getUserGroups(userId));
				}else if(REPORT_SELECTION_CRITERIA_ATTRIBUTES.contains(attribute.getName())){
                    if (!isViewCurrentReportSelectionCriteriaTried) {
                        viewCurrentReportSelectionCriteriaResult = getCurrentReportSelectionCriteriaResponse(userId);
                        isViewCurrentReportSelectionCriteriaTried = true;
                    }
                    if(viewCurrentReportSelectionCriteriaResult != null) {
                        if (attribute.getName().equalsIgnoreCase("ReportAuthorizedServiceAreas")) {
                            accountMap.put("ReportAuthorizedServiceAreas",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedServiceAreas()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedLocations")) {
                            accountMap.put("ReportAuthorizedLocations",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedLocations()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedDepartments")) {
                            accountMap.put("ReportAuthorizedDepartments",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedDepartments()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedDepartmentGroups")) {
                            accountMap.put("ReportAuthorizedDepartmentGroups",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedDepartmentGroups()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedUsers")) {
                            accountMap.put("ReportAuthorizedUsers",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedUsers()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedProviders")) {
                            accountMap.put("ReportAuthorizedProviders",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedProviders()));
                        }
                    }
                }else if(LOGIN_DEPT_ATTRIBUTES.contains(attribute.getName())){
                    if(!isviewLoginDeptTried){
                        isviewLoginDeptTried = true;
                        loginDeptResult = getLoginDepartments(userId);
                    }
                    if(loginDeptResult != null){
                        if("PreferredLoginDepartments".equalsIgnoreCase(attribute.getName())){
                            accountMap.put(attribute.getName(), convertArrayOfIndexedRecordOutToList(loginDeptResult.getPreferredLoginDepartments()));
                        }else if("LoginDepartmentFilterList".equalsIgnoreCase(attribute.getName())){
                            // The filter list is converted to IDs only, while
                            // PreferredLoginDepartments uses the full record conversion.
                            accountMap.put(attribute.getName(), convertArrayOfIndexedRecordOutToListOfIds(loginDeptResult.getLoginDepartmentFilterList()));
                        }else if("LoginDepartmentFilterSetting".equalsIgnoreCase(attribute.getName())){
                            accountMap.put(attribute.getName(), loginDeptResult.getDepartmentFilterSetting());
                        }
                    }
                }
        	}
        	
        	// This runs after the loop because it needs both LinkedTemplateID and
        	// LinkedTemplateConfig flags, and the schema may list those two attributes in any
        	// order. Neither branch writes to the map inside the loop.
        	parseResponseForLinkedTemplateID(accountMap, linkedTemplateIdSchemaExists, linkedTemplateConfigSchemaExists, response);
		    
			// Account status is set last, after every schema attribute is in the map. It only runs
			// when a user response was received.
			setAccountStatus(response, accountMap);
        }
        
        if(log.isDebugEnabled()) log.debug("Exiting prepareAccountRO()...");
		return accountMap;
	}

	/**
	 * Returns the login departments result, or null when the call fails or returns nothing. Every
	 * failure is logged and swallowed, never thrown.
	 */
	private PersonnelManagementViewLoginDepartmentsResponse getLoginDepartments(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getLoginDepartments() for ID " + userId);
		}

		// The stub fields start as null, so each request connects the matching module first and
		// uses its stub only afterwards.
		connectPersonnelManagement2016Module();

		ViewLoginDepartments viewLoginDeptRequest = new ViewLoginDepartments();
		viewLoginDeptRequest.setUserID(getIDType(userId));

		ViewLoginDepartmentsResponse viewLoginDeptResponse = null;
		try {
			viewLoginDeptResponse = stub2016.viewLoginDepartments(viewLoginDeptRequest);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("ViewLoginDepartments failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("ViewLoginDepartments failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("ViewLoginDepartments failed. " + e.getMessage());
			}
		}

		if (viewLoginDeptResponse != null) {
			return viewLoginDeptResponse.getViewLoginDepartmentsResult();
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getLoginDepartments()...");
		}

		return null;
	}

	/**
	 * Returns the user's group names, or null on failure or when the user has none.
	 */
	private List<String> getUserGroups(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getUserGroups() for ID " + userId);
		}

		List<String> userGroups = null;

		connectPersonnelManagement2016Module();

		ViewUserGroups viewUserGroupsRequest = new ViewUserGroups();
		viewUserGroupsRequest.setUserID(getIDType(userId));

		ViewUserGroupsResponse viewUserGroupsResponse = null;
		try {
			viewUserGroupsResponse = stub2016.viewUserGroups(viewUserGroupsRequest);
		} catch (IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewUserGroups failed. " + e.getMessage());
			}
		}

		if (viewUserGroupsResponse != null) {
			PersonnelManagementViewUserGroupsResponse viewUserGroupsResult = viewUserGroupsResponse.getViewUserGroupsResult();
			if (viewUserGroupsResult != null) {
				ArrayOfstring arrayOfStrings = viewUserGroupsResult.getUserGroups();
				if (arrayOfStrings != null) {
					String[] viewUserGroups = arrayOfStrings.getString();
					if (viewUserGroups != null && viewUserGroups.length > 0) {
						// Arrays.asList gives a fixed-size view of the response array, so callers
						// cannot add or remove groups. With no groups the method returns null,
						// never an empty list.
						userGroups = new ArrayList<String>(Arrays.asList(viewUserGroups));
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getUserGroups()...");
		}

		return userGroups;
	}

	/**
	 * Returns the BI default user from the 2017 module, or null on any failure or empty result.
	 */
	private String getBIDefautlUser(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getBIDefautlUser() for ID " + userId);
		}

		String BIDefaultUser = null;

		connectPersonnelManagement2017Module();
		ViewBIDefaultUser viewBIDefaultUserRequest = new ViewBIDefaultUser();
		viewBIDefaultUserRequest.setUserID(getIDType(userId));

		ViewBIDefaultUserResponse viewBIDefaultUserResponse = null;
		try {
			viewBIDefaultUserResponse = stub2017.viewBIDefaultUser(viewBIDefaultUserRequest);
		} catch (RemoteException e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage());
			}
		} catch (IPersonnelManagement2017_ViewBIDefaultUser_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			}
		} catch (IPersonnelManagement2017_ViewBIDefaultUser_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage());
			}
		}

		if (viewBIDefaultUserResponse != null) {
			PersonnelManagementViewBIDefaultUserResponse viewBIDefaultUserResult = viewBIDefaultUserResponse.getViewBIDefaultUserResult();
			if (viewBIDefaultUserResult != null) {
				BIDefaultUser = viewBIDefaultUserResult.getBIDefaultUser();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getBIDefautlUser()...");
		}
		return BIDefaultUser;
	}

	/**
	 * Returns the 2015 selection criteria result, or null on failure.
	 */
	private PersonnelManagementViewCurrentReportSelectionCriteriaResponse getCurrentReportSelectionCriteriaResponse(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getCurrentReportSelectionCriteriaResponse for UserID " + userId);
		}

		connectPersonnelManagement2015Module();

		ViewCurrentReportSelectionCriteria viewCurrentReportSelectionCriteria = new ViewCurrentReportSelectionCriteria();
		// This 2015 call takes the ID as a plain string plus a separate type. The 2016 and 2017
		// calls instead take the value built by getIDType.
		viewCurrentReportSelectionCriteria.setUserID(userId);
		viewCurrentReportSelectionCriteria.setUserIDType("External");

		ViewCurrentReportSelectionCriteriaResponse viewCurrentReportSelectionCriteriaResponse = null;
		try {
			viewCurrentReportSelectionCriteriaResponse = stub2015.viewCurrentReportSelectionCriteria(viewCurrentReportSelectionCriteria);
		} catch (RemoteException e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage());
			}
		} catch (IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
			}
		} catch (IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage e) {
			log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage());
			}
		}

		if (viewCurrentReportSelectionCriteriaResponse != null) {
			return viewCurrentReportSelectionCriteriaResponse.getViewCurrentReportSelectionCriteriaResult();
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getCurrentReportSelectionCriteriaResponse()...");
		}
		return null;
	}

	/**
	 * Returns the community user result from the 2016 module, or null when the call fails or
	 * returns nothing.
	 */
	private PersonnelManagementViewCommunityUserResponse getViewCommunityUserResult(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getViewCommunityUserResult() for user " + userId);
		}

		connectPersonnelManagement2016Module();

		ViewCommunityUser viewCommunityUserRequest = new ViewCommunityUser();
		viewCommunityUserRequest.setUserID(getIDType(userId));

		ViewCommunityUserResponse viewCommunityUserResponse = null;
		try {
			viewCommunityUserResponse = stub2016.viewCommunityUser(viewCommunityUserRequest);
		} catch (RemoteException e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage());
			}
		} catch (IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage());
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getViewCommunityUserResult()...");
		}

		PersonnelManagementViewCommunityUserResponse viewCommunityUserResult = null;
		if (viewCommunityUserResponse != null) {
			viewCommunityUserResult = viewCommunityUserResponse.getViewCommunityUserResult();
		}
		return viewCommunityUserResult;
	}


	/**
	 * Maps a UserComplexName_ attribute name, compared ignoring case, to the matching PersonName
	 * part. Returns null for a null name or an unrecognized attribute.
	 */
	private Object getUserComplexNameSubAtrributeValue(PersonName userComplexName, String subAttribute) {
		if (log.isDebugEnabled()) {
			log.debug("Entering parseResponsetoAttributeMap() for attribute :" + subAttribute);
		}

		if (userComplexName != null) {
			if ("UserComplexName_AcademicTitle".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getAcademicTitle();
			}
			if ("UserComplexName_FatherName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getFatherName();
			}
			if ("UserComplexName_FirstName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getFirstName();
			}
			if ("UserComplexName_GivenNameInitials".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getGivenNameInitials();
			}
			if ("UserComplexName_GrandfatherName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getGrandfatherName();
			}
			if ("UserComplexName_LastName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getLastName();
			}
			if ("UserComplexName_LastNamePrefix".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getLastNamePrefix();
			}
			if ("UserComplexName_PrimaryTitle".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getPrimaryTitle();
			}
			if ("UserComplexName_SpouseLastName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSpouseLastName();
			}
			if ("UserComplexName_MiddleName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getMiddleName();
			}
			if ("UserComplexName_SpouseLastNameFirst".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSpouseLastNameFirst();
			}
			if ("UserComplexName_SpousePrefix".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSpousePrefix();
			}
			if ("UserComplexName_Suffix".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSuffix();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting parseResponsetoAttributeMap()...");
		}

		return null;
	}

	/**
	 * Fills accountMap from the linked templates config of a ViewUser2 response. The two schema
	 * flags decide which lists are built. In update mode it also records each template's current
	 * settings in existingLinkedTemplateConfigMap.
	 */
	private void parseResponseForLinkedTemplateID(Map<String, Object> accountMap, boolean linkedTemplateIdSchemaExists, boolean linkedTemplateConfigSchemaExists, PersonnelManagementViewUser2Response response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering parseResponseForLinkedTemplateID()...");
		}

		ArrayList<String> linkedTemplateEntList = new ArrayList<String>();
		ArrayList<String> linkedTemplateConfigList = new ArrayList<String>();
		HashMap<String, String> linkedTemplateIDNameMap = new HashMap<String, String>();

		// Both values are declared outside the template loop and never reset per template. A
		// template whose IDs lack a Name or External entry therefore keeps the value left by an
		// earlier template.
		String linkedTemplateName = "";
		String linkedTemplateID = "";
		LinkedTemplatesConfigOut linkedTemplateConfig = response.getLinkedTemplatesConfig();

		if (linkedTemplateConfig != null && linkedTemplateConfig.getAvailableLinkableTemplates().getAvailableTemplateSetupOut() != null) {

			AvailableTemplateSetupOut[] availableTemplateArray = linkedTemplateConfig.getAvailableLinkableTemplates().getAvailableTemplateSetupOut();
			// With no templates in the response, none of the keys below is written. accountMap
			// then has no LinkedTemplateID or DefaultLinkedTemplateID key at all, rather than
			// empty values.
			if (availableTemplateArray.length > 0) {

				for (AvailableTemplateSetupOut availableTemplate : availableTemplateArray) {

					ArrayOfIDType arrLinkedTempIDs = availableTemplate.getLinkedTemplateID();

					if (arrLinkedTempIDs != null && arrLinkedTempIDs.getIDType() != null && arrLinkedTempIDs.getIDType().length > 0) {

						IDType[] idTypes = arrLinkedTempIDs.getIDType();

						if (idTypes != null) {
							for (IDType linkedTempID : idTypes) {

								if (log.isDebugEnabled()) {
									log.debug("LinkedtemplateID type '" + linkedTempID.getType() + "'.");
								}
								// Types are compared ignoring case. Entries whose type is neither
								// Name nor External add nothing.
								if (linkedTempID.getType() != null) {
									if (linkedTempID.getType().equalsIgnoreCase("Name")) {
										if (log.isDebugEnabled()) {
											log.debug("Inside LinkedTemplateID search for '" + linkedTempID.getType() + "'.");
										}
										if (linkedTempID.getID() != null) {
											linkedTemplateName = linkedTempID.getID().trim();

											if (log.isDebugEnabled()) {
												log.debug("linkedTemplateName '" + linkedTemplateName + "'.");
											}
										}
									}

									if (linkedTempID.getType().equalsIgnoreCase("External")) {
										if (log.isDebugEnabled()) {
											log.debug("Inside LinkedTemplateID search for " + linkedTempID.getType());
										}
										if (linkedTempID.getID() != null) {
											if (log.isDebugEnabled()) {
												log.debug("Attribute " + "'LinkedTemplatesConfig' , Value '" + linkedTempID.getID().trim() + "'.");
											}

											linkedTemplateID = linkedTempID.getID().trim();

											if (linkedTemplateIdSchemaExists) {
												linkedTemplateEntList.add(linkedTemplateID);
											}
											if (log.isDebugEnabled()) {
												log.debug("LinkedTemplateID '" + linkedTemplateID + "'.");
											}
										}
									}
								}
							}
							if (log.isDebugEnabled()) {
								log.debug("LinkedTemplateID '" + linkedTemplateID + "' , LinkedTemplateName '" + linkedTemplateName + "'.");
							}

							// One entry per template, pairing the last Name and the last External
							// ID seen. A later template with the same External ID overwrites the
							// earlier name.
							linkedTemplateIDNameMap.put(linkedTemplateID, linkedTemplateName);
						}
					}

					if (linkedTemplateConfigSchemaExists) {
						// Added for every template, including those with no linked IDs, so the
						// list has one entry per available template.
						linkedTemplateConfigList.add(prepareLinkedTemplateConfigList(linkedTemplateID, linkedTemplateName, availableTemplate));
					}
					// In update mode each template's dates and login types are stored under its
					// External ID. Entries with equal IDs replace each other, and this method
					// never removes any.
					if (isUpdate) {
						Map<String, Object> linkedTemplateConfigMap = new HashMap<String, Object>();
						linkedTemplateConfigMap.put("StartDate", availableTemplate.getStartDate());
						linkedTemplateConfigMap.put("EndDate", availableTemplate.getEndDate());
						linkedTemplateConfigMap.put("LoginTypes", convertArrayOfStringToList(availableTemplate.getLoginTypes()));
						existingLinkedTemplateConfigMap.put(linkedTemplateID, linkedTemplateConfigMap);
					}

				}

				if (log.isDebugEnabled()) {
					log.debug("Attribute " + "'LinkedTemplateID' , Value '" + linkedTemplateID + "'.");
				}

				// Written whenever templates exist. It is an empty list when
				// linkedTemplateIdSchemaExists is false, since IDs are collected only under that
				// flag.
				accountMap.put("LinkedTemplateID", linkedTemplateEntList);
				if (linkedTemplateConfigSchemaExists) {
					accountMap.put("LinkedTemplateConfig", linkedTemplateConfigList);
				}
				// Only group objects carry the ID-to-name map.
				if ("group".equals(objectType)) {
					if (log.isDebugEnabled()) {
						log.debug("Attribute " + "'LinkedTemplateIDNameMap' , Value '" + linkedTemplateIDNameMap + "'.");
					}
					accountMap.put("LinkedTemplateIDNameMap", linkedTemplateIDNameMap);
				}

				String defaultLinkedTempId = null;

				IDType[] defaultIdTypes = linkedTemplateConfig.getDefaultTemplateID().getIDType();

				if (defaultIdTypes != null) {
					// Takes the first External entry and stops; Name entries in the default ID are
					// not used.
					for (IDType defaultLinkedTempID : defaultIdTypes) {

						if (defaultLinkedTempID.getType() != null) {
							if (defaultLinkedTempID.getType().equalsIgnoreCase("External") && defaultLinkedTempID.getID() != null) {

								if (log.isDebugEnabled()) {
									log.debug("Attribute " + "'DefaultLinkedTemplateID' , Value '" + defaultLinkedTempID.getID().trim() + "'.");
								}

								defaultLinkedTempId = defaultLinkedTempID.getID().trim();

								break;
							}
						}
					}

				}
				if (log.isDebugEnabled()) {
					log.debug("Attribute " + "'DefaultLinkedTemplateID' , Value '" + defaultLinkedTempId + "'.");
				}

				// Written even when null, so the key is present whenever templates exist.
				accountMap.put("DefaultLinkedTemplateID", defaultLinkedTempId);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting parseResponseForLinkedTemplateID()...");
		}
	}

    /**
     * Method to prepare linked template config info
     * 
     * @param linkedTemplateID
     * @param linkedTemplateName
     * @param availableTemplate
     * @return
     */
    private String prepareLinkedTemplateConfigList(String linkedTemplateID, String linkedTemplateName,
            AvailableTemplateSetupOut availableTemplate) {

        String prepareLinkedTemplateConfig = null;

        if (Util.isNotNullOrEmpty(linkedTemplateID)) {

            prepareLinkedTemplateConfig = "Id = " + linkedTemplateID + " ; ";

            if (Util.isNotNullOrEmpty(linkedTemplateName)) {
                prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("Name" + " = " + linkedTemplateName
                        + " ; ");
            }
            if (availableTemplate != null) {
                String startDate = availableTemplate.getStartDate();
                if (Util.isNotNullOrEmpty(startDate)) {
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("StartDate" + " = " + startDate
                            + " ; ");
                }

                String endDate = availableTemplate.getEndDate();
                if (Util.isNotNullOrEmpty(endDate)) {
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("EndDate" + " = " + endDate + " ; ");
                }

                // Login types are written in List.toString form, e.g. "LoginTypes = [A, B] ; ".
                List<String> loginTypesList = convertArrayOfStringToList(availableTemplate.getLoginTypes());
                if (!Util.isEmpty(loginTypesList)) {
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("LoginTypes" + " = " + loginTypesList
                            .toString() + " ; ");
                }

                // Drop the trailing " ; " separator
                if (Util.isNotNullOrEmpty(prepareLinkedTemplateConfig)) {
                    // Strips the three-character " ; " left by the last appended field, e.g. "Id =
                    // 7 ; Name = Sales ; " becomes "Id = 7 ; Name = Sales".
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig.substring(0, prepareLinkedTemplateConfig
                            .length() - 3);
                    return prepareLinkedTemplateConfig;
                }
            }
        }
        // Null is returned when the ID is empty or when no available template is given, even if a
        // name is present.
        return null;
    }

    /**
     * Method to parse linked sub-template IDs from the response.
     * 
     * @param accountMap
     * @param attribute
     * @param response
     */
    private void parseResponseForLinkedSubTemplateID(Map<String, Object> accountMap, Schema.Attribute attribute,
                                                     PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled())
            log.debug(("Entering parseResponseForLinkedSubTemplateID()..."));

        String linkedSubTemplateName = "";
        String linkedSubTemplateID = "";
        HashMap<String, String> linkedSubTemplateIDNameMap = new HashMap<>();

        ArrayOfIndexedRecordOut arrSubTempIndexOuts = response.getUserSubtemplateIDs();
        if (arrSubTempIndexOuts != null && arrSubTempIndexOuts.getIndexedRecordOut() != null && arrSubTempIndexOuts
                .getIndexedRecordOut().length > 0) {
            IndexedRecordOut[] indexOut = response.getUserSubtemplateIDs().getIndexedRecordOut();
            ArrayList<String> linkedSubTempEntList = new ArrayList<String>();
            for (IndexedRecordOut linkedSubTempIndex : indexOut) {

                ArrayOfIDType arrlinkedSubTempIDs = linkedSubTempIndex.getIdentifiers();
                if (arrlinkedSubTempIDs != null && arrlinkedSubTempIDs.getIDType() != null && arrlinkedSubTempIDs
                        .getIDType().length > 0) {

                    IDType[] idTypes = arrlinkedSubTempIDs.getIDType();
                    for (IDType linkedSubTempID : idTypes) {

                        // Only External identifiers feed the ID list. Name identifiers only supply
                        // the name paired with the ID in the map.
                        if (linkedSubTempID.getType().equalsIgnoreCase("External")) {
                            if (log.isDebugEnabled())
                                log.debug("Attribute '" + attribute.getName() + "' , Value '" + linkedSubTempID
                                        .getID() + "'.");

                            linkedSubTemplateID = linkedSubTempID.getID().trim();
                            linkedSubTempEntList.add(linkedSubTemplateID);
                        }

                        else if (linkedSubTempID.getType().equalsIgnoreCase("Name")) {
                            if (log.isDebugEnabled())
                                log.debug("Attribute '" + attribute.getName() + "' , Value '" + linkedSubTempID
                                        .getID() + "'.");

                            linkedSubTemplateName = linkedSubTempID.getID().trim();

                        }

                    }

                    // Each record adds one map entry keyed by the last External ID seen. A
                    // repeated ID overwrites its earlier name, while the list keeps every
                    // occurrence.
                    linkedSubTemplateIDNameMap.put(linkedSubTemplateID, linkedSubTemplateName);
                }

            }

            if (log.isDebugEnabled())
                log.debug("Attribute 'LinkedSubtemplateIDs' Value '" + linkedSubTempEntList + "'.");

            // Nothing is put into the account map when the response has no sub-template records.
            accountMap.put("LinkedSubtemplateIDs", linkedSubTempEntList);

            // The ID-to-name map is published only when reading linked sub-template objects.
            if ("linkedSubTemplate".equals(objectType)) {
                if (log.isDebugEnabled())
                    log.debug("Attribute 'LinkedSubTemplateIDNameMap' Value '" + linkedSubTemplateIDNameMap + "'.");

                accountMap.put("LinkedSubTemplateIDNameMap", linkedSubTemplateIDNameMap);
            }

        }
        if (log.isDebugEnabled())
            log.debug(("Exiting parseResponseForLinkedSubTemplateID()..."));
    }

    /**
     * Method to parse user role IDs from the response.
     * 
     * @param accountMap
     * @param attribute
     * @param response
     */
    private void parseResponseForUserRoles(Map<String, Object> accountMap, Schema.Attribute attribute,
                                           PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled())
            log.debug(("Entering parseResponseForUserRoles()..."));

        ArrayOfIndexedRecordOut arrUserRolesIDs = response.getUserRoleIDs();
        if (arrUserRolesIDs != null && arrUserRolesIDs.getIndexedRecordOut() != null && arrUserRolesIDs
                .getIndexedRecordOut().length > 0) {
            IndexedRecordOut[] indexOut = response.getUserRoleIDs().getIndexedRecordOut();
            ArrayList<String> userRolesEntList = new ArrayList<String>();
            for (IndexedRecordOut userRolesIndex : indexOut) {
                ArrayOfIDType arrUserRolesIdentitfiers = userRolesIndex.getIdentifiers();
                if (arrUserRolesIdentitfiers != null && arrUserRolesIdentitfiers.getIDType() != null && arrUserRolesIdentitfiers
                        .getIDType().length > 0) {
                    IDType[] idTypes = userRolesIndex.getIdentifiers().getIDType();
                    for (IDType userRolesID : idTypes) {
                        // Takes only the first Name identifier of each role record. Records
                        // without one add nothing, so the list can be empty even when records
                        // exist.
                        if (userRolesID.getType().equalsIgnoreCase("Name")) {
                            userRolesEntList.add(userRolesID.getID());
                            break;
                        }

                    }

                }
            }

            if (log.isDebugEnabled())
                log.debug("Attribute 'UserRoles' , Value '" + userRolesEntList + "'.");

            // The attribute is set only when role records exist. It is left out entirely
            // otherwise.
            accountMap.put("UserRoles", userRolesEntList);
        }

        if (log.isDebugEnabled())
            log.debug(("Exiting parseResponseForUserRoles()..."));
    }

    /**
     * Method to set the block reason code map
     */
    private void setBlockReasonCodeMap() {

        if (log.isDebugEnabled())
            log.debug("Entering setBlockReasonCodeMap()...");

        // The configured site name is passed as the user ID for the category lookup.
        String userID = config.getString("siteName");

        final String CLASSIFICATION_ITEM = "55";
        GetCategoriesResultType categories = null;
        CategorySearchStateType searchStateType = null;
        // Pages through the categories. The first request passes a null search state, and each
        // response's state drives the next request until none is returned.
        do {
            categories = getCategories(userID, CLASSIFICATION_ITEM, searchStateType);
            searchStateType = categories.getSearchStateContext();
            CategoryType[] catTypeArray = categories.getCategories();
            for (CategoryType catType : catTypeArray) {
                // Categories without a number are skipped. A number repeated on a later page
                // overwrites the earlier title.
                if (Util.isNotNullOrEmpty(catType.getNumber()))
                    blockReasonCodesMap.put(catType.getNumber(), catType.getTitle());

            }

        } while (searchStateType != null);

        if (log.isDebugEnabled())
            log.debug("Exiting setBlockReasonCodeMap()...");

    }

    /**
     * Method to set account status
     * 
     * @param response
     * @param acct
     */
    private void setAccountStatus(PersonnelManagementViewUser2Response response, Map<String, Object> acct) {

        if (log.isDebugEnabled())
            log.debug("Entering setAccountStatus()...");

        // The reason code map is filled on first use and reused by later calls. If the lookup
        // returns no usable entries, it stays empty and is requested again on the next call.
        if (Util.isEmpty(blockReasonCodesMap))
            setBlockReasonCodeMap();

        boolean isActive = response.getIsActive();
        if (!isActive)
            acct.put("*disabled*", true);

        // An inactive account that is also blocked still gets the blocked handling, so it may
        // carry both the disabled and locked flags.
        boolean isBlocked = response.getBlockStatus().getIsBlocked();
        String blockReason = response.getBlockStatus().getReason();

        if (log.isDebugEnabled())
            log.debug("Received isActive = " + isActive + " , isBlocked = " + isBlocked + " and blockReason is " +
                    blockReason + ".");

        if (isBlocked) {
            // set the default lock reason code to '10' if it is not set(optional)
            String lockReasonCode = config.getString("lockReasonCode");
            if (Util.isNullOrEmpty(lockReasonCode)) {

                if (log.isDebugEnabled())
                    log.debug("Defaulting lock reason code to 10");

                // Used when no lock reason code is configured.
                lockReasonCode = "10";
            }

            // Only a block whose trimmed reason text exactly equals the title mapped from the lock
            // reason code counts as locked. Any other reason, or a code missing from the map,
            // marks the account disabled instead.
            if (blockReason != null && blockReasonCodesMap != null && blockReason.trim().equals(blockReasonCodesMap
                    .get(lockReasonCode)))
                acct.put("*locked*", true);
            else{
                acct.put("*disabled*", true);
            }
        }

        if (log.isDebugEnabled())
            log.debug("Exiting setAccountStatus()...");

    }

	@Override
	public Result create(String id, List<Item> items) {

		if (log.isDebugEnabled()) {
			log.debug("Entering create()...");

			log.debug("Create the account '" + id + "'.");
		}

		Result result = new Result(Result.Status.Committed);
		String userId = null;
		List<Item> communityUserItems = new ArrayList<>();
		Item BIDefaultUserItem = null;
		List<Item> userGroupsItems = new ArrayList<>();
		List<Item> userDemographicsItems = new ArrayList<>();
		List<Item> reportSelectionCriteriaItems = new ArrayList<>();
		List<Item> loginDeptItems = new ArrayList<>();
		try {
			connectPersonnelManagement2014Module();
			verifyAdminUser();
			Map<String, String> externalIdPasswordMap = new HashMap<>();

			isCreate = true;

			CreateUserE createUserReq = new CreateUserE();
			// "*" stays unless id is non-blank. A UserInternalID item still replaces either value,
			// because the item loop runs afterwards.
			createUserReq.setUserInternalID("*");

			if (id != null && !id.trim().isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("UserID set with value " + id);
				createUserReq.setUserInternalID(id);
			}

			// Items are applied only for the "account" object type. For any other type the request
			// carries just the internal ID, and none of the follow-up update lists are filled.
			if (items != null && "account".equals(objectType)) {
				List<Item> lstSubLinkedTemplates = new ArrayList<Item>();
				List<Item> lstUserRoles = new ArrayList<Item>();
				List<Item> lstLinkedTemplates = new ArrayList<Item>();
				List<Item> lstLinkedTemplateConfigItems = new ArrayList<Item>();
				String defaultTemplate = null;
				List<String> lstlInBasketClassification = new ArrayList<String>();
				String contactComment = "Epic account created by BranoBex Identity Management.";
				// Set before the loop so that an IsActive item, wherever it appears, overrides
				// this default.
				createUserReq.setIsActive(true);
				PersonName userComplexName = null;
				// The first matching branch wins, so the order of the prefix and list tests below
				// decides where a name goes.
				for (Item item : items) {
					if (item.getName().equalsIgnoreCase("Name")) {
						createUserReq.setName((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("UserInternalID")) {
						createUserReq.setUserInternalID((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("EndDate")) {
						// A Date is formatted with epicDateFormat and a String is passed
						// unchanged. Any other type, or null, leaves the end date null.
						String endDateString = null;
						if (item.getValue() instanceof Date) {
							Date endDate = (Date) item.getValue();
							endDateString = epicDateFormat.format(endDate);
						} else if (item.getValue() instanceof String) {
							endDateString = (String) item.getValue();
						}
						createUserReq.setEndDate(endDateString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("DefaultLoginDepartmentID")) {
						String defltDeptVal = (String) item.getValue();
						// Only values containing the exact " ; " separator are reduced with
						// getIdByParseIdName. Any other value is sent as is.
						if (defltDeptVal != null && defltDeptVal.contains(" ; ")) {
							defltDeptVal = getIdByParseIdName(defltDeptVal);
						}
						createUserReq.setDefaultLoginDepartmentID(getIDType(defltDeptVal));
					}
					else if (item.getName().equalsIgnoreCase("LinkedSubtemplateIDs")) {
						lstSubLinkedTemplates.add(item);
					} else if (item.getName().equalsIgnoreCase("LinkedProviderID")) {
						String linkProviderID = (String) item.getValue();
						IDType idType = new IDType();
						idType.setID(linkProviderID);
						// The linked provider ID is always sent with type "External".
						idType.setType("External");
						createUserReq.setLinkedProviderID(idType);
					} else if (item.getName().equalsIgnoreCase("LinkedTemplateID")) {
						lstLinkedTemplates.add(item);
					} else if (item.getName().equalsIgnoreCase("LinkedTemplateConfig")) {
						lstLinkedTemplateConfigItems.add(item);
					} else if (item.getName().equalsIgnoreCase("DefaultLinkedTemplateID"))
						defaultTemplate = otos(item.getValue());
					else if (item.getName().equalsIgnoreCase("UserRoles")) {
						lstUserRoles.add(item);
					} else if (item.getName().equalsIgnoreCase("StartDate")) {
						String startDateString = null;
						if (item.getValue() instanceof Date) {
							Date startDate = (Date) item.getValue();
							startDateString = epicDateFormat.format(startDate);
						} else if (item.getValue() instanceof String) {
							startDateString = (String) item.getValue();
						}
						createUserReq.setStartDate(startDateString);
					} else if (item.getName().equalsIgnoreCase("UserAlias")) {
						createUserReq.setUserAlias((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("SystemLoginID")) {
						createUserReq.setSystemLoginID((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ReportGrouper1")) {
						createUserReq.setReportGrouper1((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ReportGrouper2")) {
						createUserReq.setReportGrouper2((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ReportGrouper3")) {
						createUserReq.setReportGrouper3((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("Notes")) {
						createUserReq.setNotes((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ContactComment")) {

						contactComment = otos(item.getValue());
					} else if (item.getName().equalsIgnoreCase("UserDictionaryPath")) {
						createUserReq.setUserDictionaryPath((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("LDAPOverrideID")) {
						createUserReq.setLDAPOverrideID((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ContactDate")) {
						String contactDateString = null;
						if (item.getValue() instanceof Date) {
							Date contactDate = (Date) item.getValue();
							contactDateString = epicDateFormat.format(contactDate);
						} else if (item.getValue() instanceof String) {
							contactDateString = (String) item.getValue();
						}
						createUserReq.setContactDate(contactDateString);
					} else if (item.getName().equalsIgnoreCase("InBasketClassifications")) {
						Object value = item.getValue();
						if (value != null) {
							if (value instanceof List<?>) {
								// The list elements are taken to be strings.
								lstlInBasketClassification.addAll((List<String>) value);
							} else if (value instanceof String) {
								lstlInBasketClassification.add(value.toString());
							}
						}
					} else if (item.getName().startsWith("EmployeeDemographics_Index_")) {
						if (log.isDebugEnabled()) {
							log.debug(
									"Received item  is " + item.getValue() + " and index is" + (String) item.getValue());
						}
						/*
						 * The code block is doing following steps: a. get
						 * ArrayOfEmployeeDemographics object from CreateUserE object b. Create EmployeeDemographics
						 * object c. Set all values d. Add the object to ArrayOfEmployeeDemographics e. Set the
						 * ArrayOfEmployeeDemographics to the userCreate request object.
						 */

						ArrayOfEmployeeDemographics employeeDemographicsArray = (createUserReq
								.getEmployeeDemographics() == null) ? new ArrayOfEmployeeDemographics()
										: createUserReq.getEmployeeDemographics();

						EmployeeDemographics employeeDemographics = new EmployeeDemographics();
						employeeDemographics.setIndex((String) item.getValue());
						// Companion values are found by swapping the prefix and keeping the
						// suffix. For example, "EmployeeDemographics_Index_2" pairs with
						// "EmployeeDemographics_EmployeeDemographic1_2". Each Index item adds one
						// entry, and the companion items match no branch of their own.
						employeeDemographics.setEmployeeDemographic1((String) getValue(
								item.getName().replace("EmployeeDemographics_Index_",
										"EmployeeDemographics_EmployeeDemographic1_"),
								items));
						employeeDemographics.setEmployeeDemographic2((String) getValue(
								item.getName().replace("EmployeeDemographics_Index_",
										"EmployeeDemographics_EmployeeDemographic2_"),
								items));
						employeeDemographics.setEmployeeDemographic3((String) getValue(
								item.getName().replace("EmployeeDemographics_Index_",
										"EmployeeDemographics_EmployeeDemographic3_"),
								items));
						employeeDemographicsArray.addEmployeeDemographics(employeeDemographics);
						createUserReq.setEmployeeDemographics(employeeDemographicsArray);
					} else if (item.getName().toLowerCase().startsWith("ExternalIdentifier_type".toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Received item ExternalIdentifier with type " + (String) item.getValue());
						}
						/*
						 * The code block is doing following steps: a. get
						 * ArrayOfExternalIdentifier object from CreateUserE
						 * object b. Create ExternalIdentifier object c. Set all
						 * values d. Add the object to ArrayOfExternalIdentifier
						 * e. Set the ArrayOfExternalIdentifier to the
						 * userCreate request object.
						 */

						ArrayOfExternalIdentifier arrayOfExternalIdentifier = null;
						if (createUserReq.getExternalIdentifiers() != null) {
							if (log.isDebugEnabled()) {
								log.debug("Getting ArrayOfExternalIdentifier from CreateRequest object.");
							}
							arrayOfExternalIdentifier = createUserReq.getExternalIdentifiers();
						} else {
							if (log.isDebugEnabled()) {
								log.debug(
										"The ArrayOfExternalIdentifier in the CreateRequest is not found, hence creating the new instance of ArrayOfExternalIdentifier.");
							}
							arrayOfExternalIdentifier = new ArrayOfExternalIdentifier();
						}

						ExternalIdentifier externalIdentifier = new ExternalIdentifier();
						// The item name is lower-cased before the suffix is swapped, so the
						// companion names are lower-case. For example, "ExternalIdentifier_Type_1"
						// gives "externalidentifier_id_1", "externalidentifier_isActive_1" and
						// "externalidentifier_password_1". Those companion items match no branch
						// in this loop and are read only through getValue.
						String idItemName = item.getName().toLowerCase().replaceFirst("_type", "_id");
						String idItemIsActive = item.getName().toLowerCase().replaceFirst("_type", "_isActive");
						String externalIdentifierItemPassword = item.getName().toLowerCase().replaceFirst("_type",
								"_password");
						String idItemValue = otos(getValue(idItemName, items));
						boolean isActive = otob(getValue(idItemIsActive, items));
						String password = otos(getValue(externalIdentifierItemPassword, items));
						Object value = item.getValue();
						externalIdentifier.setIdentifierType((String) value);
						externalIdentifier.setIdentifier(idItemValue);

						externalIdentifier.setIsActive(isActive);

						// Passwords are keyed by identifier type, so a second identifier of the
						// same type replaces the earlier password. They are sent only after the
						// user exists.
						if (password != null) {
							externalIdPasswordMap.put((String) value, password);
						}
						if (log.isDebugEnabled()) {
							log.debug("ExternalIdentifiers is set with id " + externalIdentifier.getIdentifier()
									+ " , type " + externalIdentifier.getIdentifierType() + " and isActive "
									+ externalIdentifier.getIsActive());
						}
						arrayOfExternalIdentifier.addExternalIdentifier(externalIdentifier);
						createUserReq.setExternalIdentifiers(arrayOfExternalIdentifier);
					} else if (item.getName().equalsIgnoreCase("AuthenticationConfigurationID")) {
						String authId = (String) item.getValue();
						IDType idType = new IDType();
						idType.setID(authId);
						idType.setType("External");
						createUserReq.setAuthenticationConfigurationID(idType);
					} else if (item.getName().toLowerCase().startsWith("CustomUserDictionary_index".toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Received the item CustomUserDictionary with index " + (String) item.getValue());
						}

						/*
						 * The code block is doing following steps: a. get ArrayOfIndexedString
						 * object from CreateUserE object b. Create IndexedString object c. Set
						 * all values d. Add the object to ArrayOfIndexedString e. Set the
						 * ArrayOfIndexedString to the userCreate request object.
						 */

						ArrayOfIndexedString arrayOfIndexedString = null;
						if (createUserReq.getCustomUserDictionaries() != null) {
							if (log.isDebugEnabled()) {
								log.debug("Getting arrayOfIndexedString from CreateRequest object");
							}
							arrayOfIndexedString = createUserReq.getCustomUserDictionaries();
						} else {
							if (log.isDebugEnabled()) {
								log.debug(
										"The arrayOfIndexedString in the CreateRequest is not found, hence creating the new instance of arrayOfIndexedString.");
							}
							arrayOfIndexedString = new ArrayOfIndexedString();
						}

						IndexedString indexedString = new IndexedString();
						// Same pairing as above. "CustomUserDictionary_Index_5" becomes
						// "customuserdictionary_value_5".
						String customDirvalueItemName = item.getName().toLowerCase().replaceFirst("_index", "_value");
						String customDirvalueItemValue = otos(getValue(customDirvalueItemName, items));
						Object value = item.getValue();
						indexedString.setIndex((String) value);
						indexedString.setValue(customDirvalueItemValue);
						if (log.isDebugEnabled()) {
							log.debug(
									"CustomUserDictionaries is set with index " + (String) item.getValue() + " and value "
											+ indexedString.getValue());
						}
						arrayOfIndexedString.addIndexedString(indexedString);
						createUserReq.setCustomUserDictionaries(arrayOfIndexedString);
					}

					else if (item.getName() != null && item.getName().equalsIgnoreCase("IsActive")) {
						createUserReq.setIsActive((otob(item.getValue())));
					}
					// Block status with optional BlockComment and BlockReason
					else if (item.getName() != null && item.getName().equalsIgnoreCase("IsBlocked")) {
						BlockStatus blockStatus = new BlockStatus();

						boolean isBlockeds = otob(item.getValue());
						blockStatus.setIsBlocked(isBlockeds);
						// BlockComment and BlockReason are looked up in the whole item list, so
						// their position relative to IsBlocked does not matter. They have no
						// branch of their own.
						String blockComment = otos(getValue("BlockComment", items));
						if (blockComment != null) {
							blockStatus.setComment(blockComment);
						}
						String blockReason = otos(getValue("BlockReason", items));
						if (blockReason != null) {
							blockStatus.setReason(blockReason);
						}
						createUserReq.setBlockStatus(blockStatus);
					}
					else if (item.getName() != null && item.getName().equalsIgnoreCase("UserPhotoPath")) {
						createUserReq.setUserPhotoPath((String) item.getValue());
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("Sex")) {
						createUserReq.setSex((String) item.getValue());
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("ProviderAtLoginOption")) {
						createUserReq.setProviderAtLoginOption((String) item.getValue());
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper1")) {
						List<String> categoryReportGrouper1 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper1 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper1 = new ArrayList<String>();
							categoryReportGrouper1.add((String) item.getValue());
						}
						// If an item with the same name appeared earlier, its values are appended
						// after this item's values. When the value is a List, that same list
						// object is the one extended.
						if ((createUserReq.getCategoryReportGrouper1() != null) && (categoryReportGrouper1 != null)) {
							categoryReportGrouper1.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper1()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper1);
						createUserReq.setCategoryReportGrouper1(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper2")) {
						List<String> categoryReportGrouper2 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper2 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper2 = new ArrayList<String>();
							categoryReportGrouper2.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper2() != null) && (categoryReportGrouper2 != null)) {
							categoryReportGrouper2.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper2()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper2);
						createUserReq.setCategoryReportGrouper2(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper3")) {
						List<String> categoryReportGrouper3 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper3 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper3 = new ArrayList<String>();
							categoryReportGrouper3.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper3() != null) && (categoryReportGrouper3 != null)) {
							categoryReportGrouper3.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper3()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper3);
						createUserReq.setCategoryReportGrouper3(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper4")) {
						List<String> categoryReportGrouper4 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper4 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper4 = new ArrayList<String>();
							categoryReportGrouper4.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper4() != null) && (categoryReportGrouper4 != null)) {
							categoryReportGrouper4.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper4()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper4);
						createUserReq.setCategoryReportGrouper4(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper5")) {
						List<String> categoryReportGrouper5 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper5 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper5 = new ArrayList<String>();
							categoryReportGrouper5.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper5() != null) && (categoryReportGrouper5 != null)) {
							categoryReportGrouper5.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper5()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper5);
						createUserReq.setCategoryReportGrouper5(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper6")) {
						List<String> categoryReportGrouper6 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper6 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper6 = new ArrayList<String>();
							categoryReportGrouper6.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper6() != null) && (categoryReportGrouper6 != null)) {
							categoryReportGrouper6.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper6()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper6);
						createUserReq.setCategoryReportGrouper6(arrayOfString);
					} else if (item.getName() != null && item.getName().startsWith("UserComplexName_")) {
						// A single PersonName collects every UserComplexName_ part. It is attached
						// only after the loop, so the parts may arrive in any order.
						if (userComplexName == null) {
							userComplexName = new PersonName();
						}
						prepareUserComplexNameObject(userComplexName, item);
					} else if (item.getName() != null && item.getName().startsWith("CommunityUser_")) {
						communityUserItems.add(item);
					} else if ("BIDefaultUser".equalsIgnoreCase(item.getName())) {
						BIDefaultUserItem = item;
					} else if ("UserGroups".equalsIgnoreCase(item.getName())) {
						userGroupsItems.add(item);
					}
					/*
					 * If the item is ReportSelectionCriteria attribute insert into a list.
					 */
					else if (REPORT_SELECTION_CRITERIA_ATTRIBUTES.contains(item.getName())) {
						reportSelectionCriteriaItems.add(item);
					}
					/*
					 * If the item is LoginDepart attribute insert into a list as we
					 * have 3 attributes which are related for loginDepartment.
					 */
					else if (LOGIN_DEPT_ATTRIBUTES.contains(item.getName())) {
						loginDeptItems.add(item);
					}
					/*
					 * Demographics and address items are updated after the user is created.
					 */
					else if (USERDEMOGRAPHICS_ATTRIBUTES.contains(item.getName())
							|| item.getName().startsWith("Address_"))
						userDemographicsItems.add(item);
				}

				// The classifications field is left unset when no values were collected.
				if (!Util.isEmpty(lstlInBasketClassification)) {
					ArrayOfstring inBasketArray = new ArrayOfstring();
					inBasketArray.setString(lstlInBasketClassification.toArray(new String[0]));
					createUserReq.setInBasketClassifications(inBasketArray);
				}

				// A DefaultLinkedTemplateID alone is enough to send a linked-template config.
				if (!lstLinkedTemplates.isEmpty() || !lstLinkedTemplateConfigItems.isEmpty() || defaultTemplate != null)
					createUserReq.setLinkedTemplatesConfig(
						prepareLinkedTemplateConfig(lstLinkedTemplates, lstLinkedTemplateConfigItems, null, defaultTemplate));
				if (!lstSubLinkedTemplates.isEmpty()) {
					createUserReq.setUserSubtemplateIDs(processSubLinkedTemplates(lstSubLinkedTemplates, null));
				}

				if (!lstUserRoles.isEmpty()) {
					createUserReq.setUserRoleIDs(processUserRoles(lstUserRoles, null));
				}
				// Set after the loop, so a ContactComment item replaces the default text whatever
				// its position.
				createUserReq.setContactComment(contactComment);
				if (userComplexName != null) {
					createUserReq.setUserComplexName(userComplexName);
				}
			}

			CreateUserResponseE createResponse = createUser(createUserReq);
			PersonnelManagementCreateUser2Response createResult = createResponse.getCreateUserResult();

			if (createResult != null) {
				ArrayOfIDType userIDs = createResult.getUserIDs();

				// Only the first ID whose type is "External" (any case) is used. If there is none,
				// userId stays null: external passwords are skipped, the readback is skipped, and
				// the follow-up updates still run.
				if (userIDs != null && userIDs.getIDType() != null && userIDs.getIDType().length > 0) {
					IDType[] idTypes = userIDs.getIDType();

					/**
					 * Find the external ID returned from userIDs array and use that for further processing.
					 */
					if (idTypes != null) {
						for (IDType userID : idTypes) {
							if (userID.getType() != null && userID.getType().equalsIgnoreCase("External")) {
								userId = userID.getID();
								break;
							}
						}
					}
				}

				// Status was already Committed from construction. A null createResult leaves it
				// unchanged.
				result.setStatus(Result.Status.Committed);
				if (log.isDebugEnabled()) {
					log.debug("Created user successfully");
				}
			}

			// Needs the external ID from the response, so it cannot be folded into the create
			// request.
			if ((userId != null) && (!externalIdPasswordMap.isEmpty())) {
				if (log.isDebugEnabled()) {
					log.debug("Calling Update for Set External Passwords");
				}
				Result passwdResult = setUserExternalPasswords(externalIdPasswordMap, userId);
				result.add(passwdResult.getMessages());
			}

		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to create the account. " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to create the account. " + e.getMessage(), null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		// These follow-up updates run only after the create call has returned, because they
		// address the new user by its external ID. They sit outside the try block, so their
		// exceptions reach the caller without the "Failed to create the account." wrapping or
		// logging. userId is still null here if the response held no External ID.
		if (!Util.isEmpty(loginDeptItems)) {
			updateLoginDepartement(loginDeptItems, userId, null);
		}
		if (!Util.isEmpty(reportSelectionCriteriaItems)) {
			updateReportSelectionCriteria(reportSelectionCriteriaItems, userId, null);
		}
		if (!Util.isEmpty(communityUserItems)) {
			updateCommunityUser(communityUserItems, userId, null);
		}
		if (BIDefaultUserItem != null) {
			updateBIDefaultUser(BIDefaultUserItem, userId);
		}
		if (!Util.isEmpty(userGroupsItems)) {
			UpdateUserGroups(userGroupsItems, userId, null);
		}
		if (!Util.isEmpty(userDemographicsItems)) {
			updateUserDemographics(userDemographicsItems, userId);
		}

		if (userId != null) {
			// The returned object is read back from the system rather than built from the request
			// items.
			Map<String, Object> obj = read(userId);
			if (obj != null)
				result.setObject(obj);

		}

		if (log.isDebugEnabled())
			log.debug("Exiting Create()...");

		return result;
	}

    /**
     * Calls the createUser web service and maps its failures to connector exceptions
     */
    private CreateUserResponseE createUser(CreateUserE createUserReq) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getCreateUserResponse()...");
        }

        CreateUserResponseE createResponse = null;

        try {
            createResponse = stub2014.createUser(createUserReq);
        } catch (RemoteException e) {
            // Checked on the cause rather than the message text. The tests run in order and the
            // first match decides the exception type, so a message containing several markers is
            // classified by the earliest test.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
                throw ex;
            }

            // compare the exception message with string "timed out"
            if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            }

            // compare the exception message with string SSL certificate error
            if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            }
            // compare the exception message with "404"
            if (compareExceptionMessage(e, "404")) {
                // If xmlURL is malformed, url stays null and the suggestion text shows 'null' for
                // the resource.
                String url = null;
                try {
                    url = new URL(config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                    }
                }

                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. The URL resource is '" + url + "' b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            }

            // Any RemoteException not matched above is reported as a connection failure.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
            ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
            throw ex;
        } catch (IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage e) {
            // The fault text comes from the stub's last response, not from the exception object.
            String faultMessage = getFaultMessage(stub2014);

            // compare the fault message with ERROR-MESSAGE string 'ID-IN-USE'
            if (compareFaultMessage(faultMessage, new String[]{"ID-IN-USE"})) {
                ObjectAlreadyExistsException ex = new ObjectAlreadyExistsException(e);
                ex.setDetailedError("An object named '" + createUserReq.getUserInternalID() + "' already exists. " + e.getMessage() + ", fault message: " + faultMessage);
                throw ex;
            }
            // compare the fault message with ERROR-MESSAGE string
            String[] messages = new String[]{
                    "LICENSE-NOT-FOUND",
                    "ITEMS-PROTECTED",
                    "EMP-NO-CREATE"
            };
            if (compareFaultMessage(faultMessage, messages)) {
                throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage, "Furnish appropriate permission to the user on the createUser web service.", e);
            }

            // compare the fault message with ERROR-MESSAGE string
            messages = new String[]{
                    "NO-INTERNAL-ID",
                    "NO-NAME",
                    "INVALID-NAME",
                    "NO-INDEX",
                    "INVALID-CONTACT-DATE",
                    "INVALID-SYSTEM-LOGIN-ID",
                    "INVALID-USER-ALIAS",
                    "INVALID-USER-ROLE-ID",
                    "INVALID-CUSTOM-DICT",
                    "INVALID-REPORT-GROUPER",
                    "INVALID-START-DATE",
                    "INVALID-END-DATE",
                    "INVALID-ACTIVE-DATES",
                    "INVALID-DICT-PATH",
                    "INVALID-SUBTEMPLATES",
                    "INVALID-SUBTEMPLATE-ID",
                    "INVALID-AUTH-CONFIG-ID",
                    "INVALID-BLOCK-STATUS-REASON",
                    "INVALID-LINKED-PROVIDER-ID",
                    "INVALID-LOGIN-DEPT-ID",
                    "INVALID-EXTERNAL-ID",
                    "INVALID-LDAP-OVERRIDE-ID",
                    "INVALID-LINKED-TEMPLATES-CONFIG",
                    "INVALID-NOTES",
                    "INVALID-AVAILABLE-TEMPLATE-ID",
                    "INVALID-DEFAULT-TEMPLATE-ID",
                    "DUP-EXTERNAL-ID-TYPE",
                    "INVALID-IB-CLASS",
            };
            if (compareFaultMessage(faultMessage, messages)) {
                InvalidRequestException ex = new InvalidRequestException(e);
                ex.setDetailedError("One or more input in the request is invalid. " + e.getMessage() + ", fault message: " + faultMessage);
                throw ex;
            }
            // Application faults whose text matches none of the lists end up as a plain
            // ConnectorException with no suggestion.
            throw new ConnectorException("Request execution failed." + e.getMessage() + ", fault message:  " + faultMessage, null, e);
        } catch (IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage e) {
            // Internal faults are always reported as connection failures, whatever the fault text
            // says.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2014));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }

        return createResponse;
    }


    /**
     * Helper method to build the UserComplexName attributes object
     *
     * @param userComplexName
     * @param item
     */
    private void prepareUserComplexNameObject(PersonName userComplexName, Item item) {
        if (log.isDebugEnabled()) {
            log.debug("Entering prepareUserComplexNameObject()...");
        }

        // Names are matched case-insensitively. An item whose name matches none of these leaves
        // the name object unchanged. String-typed setters cast the value directly, so a non-String
        // value throws ClassCastException.
        if ("UserComplexName_AcademicTitle".equalsIgnoreCase(item.getName())) {
            userComplexName.setAcademicTitle((String) item.getValue());
        }

        if ("UserComplexName_FatherName".equalsIgnoreCase(item.getName())) {
            userComplexName.setFatherName((String) item.getValue());
        }

        if ("UserComplexName_FirstName".equalsIgnoreCase(item.getName())) {
            userComplexName.setFirstName((String) item.getValue());
        }

        if ("UserComplexName_GivenNameInitials".equalsIgnoreCase(item.getName())) {
            userComplexName.setGivenNameInitials((String) item.getValue());
        }

        if ("UserComplexName_GrandfatherName".equalsIgnoreCase(item.getName())) {
            userComplexName.setFatherName((String) item.getValue());
        }

        if ("UserComplexName_LastName".equalsIgnoreCase(item.getName())) {
            userComplexName.setLastName((String) item.getValue());
        }

        if ("UserComplexName_MiddleName".equalsIgnoreCase(item.getName())) {
            userComplexName.setMiddleName((String) item.getValue());
        }

        if ("UserComplexName_LastNamePrefix".equalsIgnoreCase(item.getName())) {
            userComplexName.setLastNamePrefix((String) item.getValue());
        }

        if ("UserComplexName_PrimaryTitle".equalsIgnoreCase(item.getName())) {
            userComplexName.setPrimaryTitle((String) item.getValue());
        }

        if ("UserComplexName_SpouseLastName".equalsIgnoreCase(item.getName())) {
            userComplexName.setSpouseLastName((String) item.getValue());
        }

        if ("UserComplexName_SpouseLastNameFirst".equalsIgnoreCase(item.getName())) {
            // This is the only boolean field here, so its value is converted with otob instead of
            // being cast.
            userComplexName.setSpouseLastNameFirst(otob(item.getValue()));
        }

        if ("UserComplexName_SpousePrefix".equalsIgnoreCase(item.getName())) {
            userComplexName.setSpousePrefix((String) item.getValue());
        }

        if ("UserComplexName_Suffix".equalsIgnoreCase(item.getName())) {
            userComplexName.setSuffix((String) item.getValue());
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting prepareUserComplexNameObject()...");
        }
    }

    /**
     * Helper method used to extract the fault message from the last response of the stub
     *
     * @return String
     */
    private String getFaultMessage(Stub stub) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getFaultMessage()...");
        }

        String faultMessage = null;

        try {
            // Reads the fault of the last inbound message on this stub, so it must run before the
            // stub makes another call. Any break in the chain, such as a missing "In" context or a
            // null body, is caught below. The null pointer case falls into the generic Exception
            // branch, only a warning is logged, and the fallback text is returned.
            faultMessage = ((Object) stub._getServiceClient().getLastOperationContext().getMessageContext("In").getEnvelope().getBody().getFault()).toString();
        } catch (AxisFault e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage());
            }
        } catch (OMException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage());
            }
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage());
            }
        }

        if (Util.isNotNullOrEmpty(faultMessage)) {
            // keep the whole fault text when the faultstring element is not there
            int start = faultMessage.indexOf("<faultstring xml:lang=\"en-US\">");
            int end = faultMessage.indexOf("</faultstring>");
            if (start >= 0 && end >= start + 30) {
                faultMessage = faultMessage.substring(start + 30, end);
            }

            if (log.isDebugEnabled()) {
                log.debug("Fault message: " + faultMessage);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getFaultMessage()...");
        }

        // Never returns null or empty, so callers can concatenate the result straight into error
        // text.
        return (Util.isNotNullOrEmpty(faultMessage) ? faultMessage : "Operation Failed");
    }

    @Override
    public void provision(Plan plan) {
        if (log.isDebugEnabled()) {
            log.debug("Entering EPIC connector provision()...");
        }
        if (plan != null) {
            List<Request> requests = plan.getRequests();
            if (requests != null) {
                // A request sets skipUpdate when its system item list is non-null, even if that
                // list is empty. One such request anywhere in the plan is enough. This must run
                // before super.provision because update reads the flag.
                for (Request req : requests) {
                    req.getEffectiveOperation();
                    List<Item> systemItems = req.getSystemItems();
                    if (systemItems != null) {
                        skipUpdate = true;
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("skipUpdate flag: " + skipUpdate);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting EPIC connector provision()...");
        }
        super.provision(plan);
    }


    @Override
    public Result update(String id, java.util.List<Item> items) {

        if (log.isDebugEnabled()) {
            log.debug("Entering Update()...");
            log.debug("Update the account '" + id + "'.");
        }

        isUpdate = true;

        Result result = new Result(Result.Status.Committed);

        // Only the account object type is supported. The check comes before any remote call.
        if (!"account".equals(objectType)) {
            throw new ConnectorException("Unsupported operation.");
        }

        try {
            // Nothing to send when the only changed item is ContactComment and the plan has system items
            if (skipUpdate && items != null && items.size() == 1) {
                Item item = items.get(0);
                if (item.getName().equals("ContactComment")) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exiting Update()...");
                    }
                    return result;
                }
            }

            connectPersonnelManagement2014Module();

            verifyAdminUser();

            // The current account state is read before any change, and the group updaters receive
            // it as userMap.
            Map<String, Object> userMap = read(id);


            List<Item> comminityUserItems = new ArrayList<Item>();
            Item BIDefaultUserItem = null;
            List<Item> userGroupsItems = new ArrayList<Item>();
            List<Item> userDemographicsItems = new ArrayList<Item>();
            List<Item> reportSelectionCriteriaItems = new ArrayList<Item>();
            List<Item> loginDeptItems = new ArrayList<Item>();
            List<Item> updateUserItem = new ArrayList<Item>();
            // if all updates are success
            boolean isUpdateSuccess = true;

            // Items are routed by name, and the first matching test wins. The CommunityUser_ and
            // Address_ prefixes and the list lookups are case-sensitive, while BIDefaultUser and
            // UserGroups are not. If several BIDefaultUser items arrive, only the last one is
            // kept. A null items list fails here and is rethrown as a ConnectorException.
            for (Item item : items) {

                if (item.getName().startsWith("CommunityUser_")) {
                    comminityUserItems.add(item);
                    continue;
                }
                if ("BIDefaultUser".equalsIgnoreCase(item.getName())) {
                    BIDefaultUserItem = item;
                    continue;
                }
                if ("UserGroups".equalsIgnoreCase(item.getName())) {
                    userGroupsItems.add(item);
                    continue;
                }

                if (USERDEMOGRAPHICS_ATTRIBUTES.contains(item.getName()) || item.getName().startsWith("Address_")) {
                    userDemographicsItems.add(item);
                    continue;
                }

                if (REPORT_SELECTION_CRITERIA_ATTRIBUTES.contains(item.getName())) {
                    reportSelectionCriteriaItems.add(item);
                    continue;
                }
                if (LOGIN_DEPT_ATTRIBUTES.contains(item.getName())) {
                    loginDeptItems.add(item);
                    continue;
                }

                updateUserItem.add(item);
            }

            // Every non-empty group is sent even when an earlier group failed. isUpdateSuccess
            // only keeps the first false.
            if (!Util.isEmpty(comminityUserItems)) {
                boolean isSuceess = updateCommunityUser(comminityUserItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (BIDefaultUserItem != null) {
                boolean isSuceess = updateBIDefaultUser(BIDefaultUserItem, id);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (!Util.isEmpty(userGroupsItems)) {
                boolean isSuceess = UpdateUserGroups(userGroupsItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (!Util.isEmpty(userDemographicsItems)) {
                boolean isSuceess = updateUserDemographics(userDemographicsItems, id);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;

            }
            if (!Util.isEmpty(reportSelectionCriteriaItems)) {
                boolean isSuceess = updateReportSelectionCriteria(reportSelectionCriteriaItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (!Util.isEmpty(loginDeptItems)) {
                boolean isSuceess = updateLoginDepartement(loginDeptItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }

            // processUpdateUser runs whenever all earlier groups succeeded, even with an empty
            // list, or whenever there are plain items. It is skipped only when an earlier group
            // failed and no plain items remain.
            if (isUpdateSuccess || !Util.isEmpty(updateUserItem)) {
                boolean isSuceess = processUpdateUser(updateUserItem, id, userMap, result);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }


        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to update the account : " + id + ". " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to update the account : " + id + ". " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;

        }
        // The returned object is a fresh read taken after all updates, so it reflects what Epic
        // holds now rather than the requested values.
        isUpdate = false;
        if (id != null) {
            Map<String, Object> obj = read(id);
            if (obj != null) {
                result.setObject(obj);
            }
        }
        return result;
    }


    private boolean updateUserDemographics(List<Item> userDemographicsItems, String userId) {
        if (log.isDebugEnabled()) {
            log.debug("Entering updateUserDemographics() for userID " + userId);
        }
        connectCommonUser2011Module();

        UpdateUserDemographics updateUserDemographicsRequest = new UpdateUserDemographics();
        updateUserDemographicsRequest.setUserID(userId);
        // The account id is sent as an External user ID, not an internal one.
        updateUserDemographicsRequest.setUserIDType("External");
        Address address = null;
        List<String> lines = null;
        for (Item item : userDemographicsItems) {
            if ("EmailAddress".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setEmailAddress((String) item.getValue());
                continue;
            }
            if ("PhoneNumber".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setPhoneNumber((String) item.getValue());
                continue;
            }
            if ("FaxNumber".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setFaxNumber((String) item.getValue());
                continue;
            }
            if ("UpdateLinkedProviderRecord".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setUpdateLinkedProviderRecord(otob(item.getValue()));
                continue;
            }
            if (item.getName().startsWith("Address_")) {
                // An Address is created only once an Address_ item appears, so requests without
                // such items carry no address. An Address_ name not listed below still creates an
                // empty Address.
                if (address == null)
                    address = new Address();
                if ("Address_City".equalsIgnoreCase(item.getName())) {
                    address.setCity((String) item.getValue());
                    continue;
                }

                if ("Address_Country".equalsIgnoreCase(item.getName())) {
                    address.setCountry((String) item.getValue());
                    continue;
                }
                if ("Address_County".equalsIgnoreCase(item.getName())) {
                    address.setCounty((String) item.getValue());
                    continue;
                }
                if ("Address_District".equalsIgnoreCase(item.getName())) {
                    address.setDistrict((String) item.getValue());
                    continue;
                }
                if ("Address_HouseNumber".equalsIgnoreCase(item.getName())) {
                    address.setHouseNumber((String) item.getValue());
                    continue;
                }
                if ("Address_State".equalsIgnoreCase(item.getName())) {
                    address.setState((String) item.getValue());
                    continue;
                }
                if ("Address_ZipCode".equalsIgnoreCase(item.getName())) {
                    address.setZipCode((String) item.getValue());
                    continue;
                }
                if ("Address_Lines".equalsIgnoreCase(item.getName())) {
                    if (lines == null) {
                        lines = new ArrayList<String>();
                    }

                    // A List value adds all its entries and a String adds one line. Other types
                    // are ignored. Several Address_Lines items accumulate in arrival order.
                    if (item.getValue() instanceof List) {
                        lines.addAll((List<String>) item.getValue());
                    } else {
                        if (item.getValue() instanceof String) {
                            lines.add((String) item.getValue());
                        }
                    }
                }
            }
        }
        if (address != null) {
            if (lines != null) {
                // Lines are attached only when at least one Address_Lines item was seen. An
                // Address_Lines item with a value of another type still yields an empty array
                // here.
                address.setLines(convertListToArrayOfString(lines));
            }
            updateUserDemographicsRequest.setAddress(address);

        }
        UpdateUserDemographicsResponse updateUserDemographicsResponse = null;

        try {
            updateUserDemographicsResponse = stubUser2011.updateUserDemographics(updateUserDemographicsRequest);

        } catch (RemoteException e) {
            // Failures do not throw. The items are marked failed and false is returned, so update
            // goes on with the other groups.
            if (log.isWarnEnabled()) {
                log.warn("Update UserDemographics failed. " + e.getMessage());
            }
            setItemsFailed("Update UserDemographics failed. " + e.getMessage(), userDemographicsItems);
            return false;
        } catch (IUser2011_UpdateUserDemographics_InternalFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011));
            }
            setItemsFailed("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011), userDemographicsItems);
            return false;
        } catch (IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011));
            }
            setItemsFailed("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011), userDemographicsItems);
            return false;
        }

        if (updateUserDemographicsResponse != null) {
            UserUpdateUserDemographicsResponse updateUserDemographicsResult = updateUserDemographicsResponse.getUpdateUserDemographicsResult();
            if (updateUserDemographicsResult != null) {
                return updateUserDemographicsResult.getSuccess();
            }

        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting UpdateUserDemographics()... ");
        }
        // A missing response or missing result counts as failure.
        return false;
    }

	/**
	 * @name : UpdateUserGroups 
	 * @parameters : List of items, String id, user map.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update User Group. 
	 */ 
	private boolean UpdateUserGroups(List<Item> userGroupsItems, String id, Map<String, Object> userMap) {
		if (log.isDebugEnabled())
			log.debug("Entering UpdateUserGroups() for userID " + id);
		
		UpdateUserGroups updateUserGroupsRequest = new UpdateUserGroups();
		updateUserGroupsRequest.setUserID(getIDType(id));
		List<String> existingUserGroups = null;
		
		if (userMap != null) {
			// The list taken from userMap is edited in place below (until a Set item swaps it for
			// a new list), so the caller's map sees those edits. A stored value that is not a List
			// fails this cast before any request is built.
			existingUserGroups = (List<String>)userMap.get("UserGroups");
		}
		
		if (existingUserGroups == null) {
			existingUserGroups = new ArrayList<String>();
		} 
		
		// Items are applied in order. Add does not check for duplicates. A value that is neither a
		// List nor a String is ignored, as is any operation other than Add, Remove or Set.
		for (Item item : userGroupsItems) {
			if (Item.Operation.Add.equals(item.getOperation())) {
				if (item.getValue() instanceof java.util.List) {
					existingUserGroups.addAll((List) item.getValue());
				} else if (item.getValue() instanceof java.lang.String) {
					existingUserGroups.add((String) item.getValue());
				}
			} else if (Item.Operation.Remove.equals(item.getOperation())) {
				if (item.getValue() instanceof java.util.List) {
					existingUserGroups.removeAll((List) item.getValue());
				} else if (item.getValue() instanceof java.lang.String) {
					// Removing a single String drops only its first occurrence, so a group added
					// twice stays once.
					existingUserGroups.remove((String) item.getValue());
				}
			} else if (Item.Operation.Set.equals(item.getOperation())) {
				// Set starts a new list, so any Add or Remove items before it in the same call are
				// discarded. For example, [A, B] then Add "C" then Set "D" sends [D].
				existingUserGroups = new ArrayList<String>();
				if (item.getValue() instanceof java.util.List) {
					existingUserGroups.addAll((List) item.getValue());
				} else if (item.getValue() instanceof java.lang.String) {
					existingUserGroups.add((String) item.getValue());
				}
			}
		}
		ArrayOfstring arrayOfUserGroups = new ArrayOfstring();
		for (String userGroup : existingUserGroups) 
		{
			arrayOfUserGroups.addString(userGroup);
		}
		// Append is false, so the list sent replaces the user's whole group list. That is why the
		// groups from userMap are merged in first. For example, existing [A, B] with Add "C" and
		// Remove [A] sends [B, C]; without the merge, a single Add would wipe every other group.
		updateUserGroupsRequest.setAppend(false);
		updateUserGroupsRequest.setUserGroups(arrayOfUserGroups);
		connectPersonnelManagement2016Module();
		
		// Every failure marks all group items as Failed and returns false instead of throwing.
		// Exceptions raised before this try, such as a failing cast in the loop, are not caught
		// here.
		try {
			stub2016.updateUserGroups(updateUserGroupsRequest);
		} catch (RemoteException e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage());
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage(), userGroupsItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateUserGroups_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), userGroupsItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateUserGroups_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), userGroupsItems);
			return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage());
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage(), userGroupsItems);			
			return false;
		}
		return true;
	}

	/**
	 * @name : updateBIDefaultUser 
	 * @parameters : Item, String id.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update the BI default user. 
	 */
	private boolean updateBIDefaultUser(Item bIDefaultUserItem, String id) 
	{
		if (log.isDebugEnabled())
			log.debug("Entering updateBIDefaultUser() for UserID " + id);

		UpdateBIDefaultUser updateBIDefaultUserRequest = new UpdateBIDefaultUser();
		// The ID and default user are set only when the value is non-null. A value that is not a
		// String throws ClassCastException here, outside the try, so no Failed result is recorded
		// on the item.
		if (bIDefaultUserItem.getValue() != null) {
			updateBIDefaultUserRequest.setUserID(getIDType(id));
			updateBIDefaultUserRequest.setBIDefaultUser((String) bIDefaultUserItem.getValue());
		}
		connectPersonnelManagement2017Module();
		try {
			stub2017.updateBIDefaultUser(updateBIDefaultUserRequest);
		} catch (RemoteException e) {
			if(log.isErrorEnabled())
				log.error("Update BIDefaultUser failed. " + e.getMessage());
			// Failures are recorded on this single item rather than on a list, because this method
			// handles just one attribute.
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() );			
	        bIDefaultUserItem.setResult( itemResult );
	        return false;
		} catch (IPersonnelManagement2017_UpdateBIDefaultUser_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
			log.error("Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017) );			
	        bIDefaultUserItem.setResult( itemResult );
	        return false;
		} catch (IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
			log.error("Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017) );			
	        bIDefaultUserItem.setResult( itemResult );
	        return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update BIDefaultUser failed. " + e.getMessage());
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() );			
	        bIDefaultUserItem.setResult( itemResult );
			return false;
		}
		if (log.isDebugEnabled())
			log.debug("updateBIDefaultUser()...");
		return true;
	}

	/** 
	 * @name : updateReportSelectionCriteria
	 * @parameters : List of items, String id, user map.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update report selection criteria. 
	 */ 
	private boolean updateReportSelectionCriteria(List<Item> reportSelectionCriteriaItems, String userId, Map<String, Object> userMap) {
		if (log.isDebugEnabled())
			log.debug("Entering updateReportSelectionCriteria for userID " + userId); 
		
		List<String> existingReportAuthorizedServiceAreas = null;
		List<String> existingReportAuthorizedLocations = null ;
		List<String> existingReportAuthorizedDepartments = null;
		List<String> existingReportAuthorizedDepartmentGroups = null;
		List<String> existingReportAuthorizedUsers = null;
		List<String> existingReportAuthorizedProviders = null;
		
		SetReportSelectionCriteria setReportSelectionCriteriaRequest = new SetReportSelectionCriteria();
		// Unlike the other update methods, the raw userId is sent here with the ID type fixed to
		// "External" instead of going through getIDType.
		setReportSelectionCriteriaRequest.setUserID(userId); 
		setReportSelectionCriteriaRequest.setUserIDType("External");
		
		// Names are matched case-insensitively, and items with any other name are ignored. Each
		// attribute's existing values are loaded from userMap only on its first matching item.
		// Later items of the same name keep editing that one list, so several items on one
		// attribute add up.
		for (Item item : reportSelectionCriteriaItems) {
			if ("ReportAuthorizedServiceAreas".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedServiceAreas == null) {
					// The cast needs userMap to hold an ArrayList for this key; any other List
					// type throws ClassCastException outside the try.
					existingReportAuthorizedServiceAreas = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedServiceAreas") : null));
				}
				createAttributeList(existingReportAuthorizedServiceAreas, item);
			} else if ("ReportAuthorizedLocations".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedLocations == null) {
					existingReportAuthorizedLocations = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedLocations") : null));
				}
				createAttributeList(existingReportAuthorizedLocations, item);
			} else if ("ReportAuthorizedDepartments".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedDepartments == null) {
					existingReportAuthorizedDepartments = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedDepartments") : null));
				}
				createAttributeList(existingReportAuthorizedDepartments, item);
			} else if ("ReportAuthorizedDepartmentGroups".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedDepartmentGroups == null) {
					existingReportAuthorizedDepartmentGroups = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedDepartmentGroups") : null)); 
				}
				createAttributeList(existingReportAuthorizedDepartmentGroups, item);
			} else if ("ReportAuthorizedUsers".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedUsers == null) {
					existingReportAuthorizedUsers = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedUsers") : null));
				}
				createAttributeList(existingReportAuthorizedUsers, item);
			} else if ("ReportAuthorizedProviders".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedProviders == null) {
					existingReportAuthorizedProviders = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedProviders") : null)); 
				}
				createAttributeList(existingReportAuthorizedProviders, item);
			}
		}
		// Only attributes that appeared in the items are sent. Each is paired with a "Replace"
		// entry, so the server overwrites that attribute with the full merged list and leaves
		// attributes that were not named alone.
		ArrayOfItem arrayOfItems = new ArrayOfItem();		
		if (existingReportAuthorizedServiceAreas != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedServiceAreas(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedServiceAreas));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedServiceAreas");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedLocations != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedLocations(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedLocations));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedLocations");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedDepartments != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedDepartments(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedDepartments));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedDepartments");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedDepartmentGroups != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedDepartmentGroups(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedDepartmentGroups));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedDepartmentGroups");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedUsers != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedUsers(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedUsers));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedUsers");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedProviders != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedProviders(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedProviders));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedProviders");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		setReportSelectionCriteriaRequest.setItems(arrayOfItems);
		connectPersonnelManagement2015Module();		
		// A RemoteException has no catch of its own here, so it lands in the generic Exception
		// branch and its message carries no fault text.
		try {
			stub2015.setReportSelectionCriteria(setReportSelectionCriteriaRequest);
		} catch (IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
			setItemsFailed("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015), reportSelectionCriteriaItems);
			return false;
		} catch (IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
			setItemsFailed("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015), reportSelectionCriteriaItems);
			return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update ReportSelectionCriteria failed. " + e.getMessage());
			setItemsFailed("Update ReportSelectionCriteria failed. " + e.getMessage(), reportSelectionCriteriaItems);
			return false;
		}
		if (log.isDebugEnabled())
			log.debug("Exiting updateReportSelectionCriteria()...");
		return true; 
	}

	/** 
	 * @name : updateLoginDepartement 
	 * @parameters : List of items, String id, user map.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update Login department. 
	 */ 
	private boolean updateLoginDepartement(List<Item> loginDeptItems, String userId, Map<String, Object> userMap) {
		if (log.isDebugEnabled())
			log.debug("Entering updateLoginDepartement() for UserID " + userId);
	
		List<String> preferredLoginDeptList = null;
		List<String> loginDeptFilterList = null;
		Object value;
		
		UpdateLoginDepartments updateLoginDeptRequset = new UpdateLoginDepartments();
		updateLoginDeptRequset.setUserID(getIDType(userId));
		
		ArrayOfItem arrayOfItems = new ArrayOfItem();
		
		for (Item item : loginDeptItems) {
			// The filter setting is applied as soon as it is seen, so the last such item wins.
			// Each such item also adds its own "Replace" entry, so repeats add duplicate entries
			// of the same name. A non-String value throws ClassCastException outside the try.
			if ("LoginDepartmentFilterSetting".equalsIgnoreCase(item.getName())) {
				updateLoginDeptRequset.setDepartmentFilterSetting((String) item.getValue());
				
				eldevan.connector.Epic.webservices.personnelmanagement2012.Item loginDeptItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
				loginDeptItem.setMode("Replace");
				loginDeptItem.setName("LoginDepartmentFilterSetting");
				arrayOfItems.addItem(loginDeptItem);
			} else if ("LoginDepartmentFilterList".equalsIgnoreCase(item.getName())) {
				// The filter list is loaded once, on the first matching item. When userMap has it,
				// that list object itself is edited, so Add, Remove and the clear() below change
				// the caller's map. When there is no user map or no stored list, editing starts
				// from an empty list.
				if (loginDeptFilterList == null) {
					if (userMap != null) {
						loginDeptFilterList = (userMap.get("LoginDepartmentFilterList") != null) ? (List<String>) userMap.get("LoginDepartmentFilterList") : (List<String>) new ArrayList();
					// User doesn't exist -- build the LoginDepartments list from item.value
					} else {
						loginDeptFilterList = (List<String>) new ArrayList();
					}
				}
				Item.Operation op = item.getOperation();
				value = item.getValue();
				// Switching on a null operation throws NullPointerException here, outside the try.
				// Operations other than Add, Remove and Set fall into default and change nothing.
				switch (op) {
					case Add:
						if (value instanceof java.util.List) {
							loginDeptFilterList.addAll((List) value);
						} else if (value instanceof java.lang.String) {
							loginDeptFilterList.add((String) value);
						}
						break;

					case Remove:
						if (value instanceof java.util.List) {
							loginDeptFilterList.removeAll((List) value);
						} else if (value instanceof java.lang.String) {
							loginDeptFilterList.remove((String) value);
						}
						break;

					case Set:
						// clear() empties the same list object rather than replacing it, which is
						// how Set differs here from the user group method.
						loginDeptFilterList.clear();
						if (value instanceof java.util.List) {
							loginDeptFilterList.addAll((List) value);
						} else if (value instanceof java.lang.String) {
							loginDeptFilterList.add((String) value);
						}
						break;

					default:
						break;
				}
			} else if ("PreferredLoginDepartments".equalsIgnoreCase(item.getName())) {
				if (preferredLoginDeptList == null) {
					preferredLoginDeptList = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("PreferredLoginDepartments") : null));
				}
				createAttributeList(preferredLoginDeptList, item);
			}
		}
		
		// The filter list and preferred departments are attached only after the loop, once all
		// items for them have been merged. Their "Replace" entries therefore follow any filter
		// setting entries already added.
		if (loginDeptFilterList != null) {
			updateLoginDeptRequset.setLoginDepartmentFilterList(convertListToArrayOfIndexedRecordIn(loginDeptFilterList));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item loginDeptItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			loginDeptItem.setMode("Replace");
			loginDeptItem.setName("LoginDepartmentFilterList");
			arrayOfItems.addItem(loginDeptItem);
		}
		if (preferredLoginDeptList != null) {
			updateLoginDeptRequset.setPreferredLoginDepartments(convertListToArrayOfIndexedRecordIn(preferredLoginDeptList));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item loginDeptItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			loginDeptItem.setMode("Replace");
			loginDeptItem.setName("PreferredLoginDepartments");
			arrayOfItems.addItem(loginDeptItem);
		}
		updateLoginDeptRequset.setItems(arrayOfItems);
		connectPersonnelManagement2016Module();
		// As with report criteria, a RemoteException falls into the generic Exception branch.
		// Every failure marks all login department items as Failed and returns false.
		try {
			stub2016.updateLoginDepartments(updateLoginDeptRequset);
		} catch (IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), loginDeptItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), loginDeptItems);
			return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update Login Department failed. " + e.getMessage());
			setItemsFailed("Update Login Department failed. " + e.getMessage(), loginDeptItems);
			return false;
		}
		if (log.isDebugEnabled())
			log.debug("Exiting updateLoginDepartement()...");
		return true;
	}

    /**
     * Builds one UpdateUser request from all items and sends it. Each changed field is also listed
     * as a descriptor in arrayOfAllItems with mode Replace or Append. Returns false after marking
     * every item failed if the call throws, and true otherwise.
     */
    private boolean processUpdateUser(List<Item> items, String id, Map<String, Object> userMap, Result result) {
        if (log.isDebugEnabled())  log.debug("Entering processUpdateUser() for UserID " + id);
        UpdateUserE updateUserRequest = new UpdateUserE();
        UpdateUserResponseE updateUserResoponse = null;
        updateUserRequest.setUserID(id);
        // The user is looked up by its external ID, not by an internal one.
        updateUserRequest.setUserIDType("External");

        eldevan.connector.Epic.webservices.personnelmanagement2012.Item epicItem = null;

        boolean removeLinkedTemp = false;
        ArrayList<String> existingLinkedtempList = new ArrayList<String>();
        List<Item> lstLinkedTemplates = new ArrayList<Item>();

        List<Item> lstLinkedTemplateConfigItems = new ArrayList<Item>();
        boolean isLinkedTemplateItemSet = false;
        String defaultTemplate = null;
        int countOfLinkedTemp = 0;
        int initialCntOfLinkedTemp = 0;

        //Map for EmployeeDemographics Multi Valued Atribute
        Map<String, String[]> employeeDemographicsMap = null;

        boolean removeSubTemp = false;
        ArrayList<String> existingLinkedSubtempList = new ArrayList<String>();
        List<Item> lstSubLinkedTemplates = new ArrayList<Item>();
        int countOfSubTemp = 0;
        int initialCntOfSubTemp = 0;

        Map<String, List<String>> categoryReportGrouperMap = new HashMap<String, List<String>>();

        ArrayList<Item> UserRoleItems = new ArrayList<Item>();

        Map<String, Object[]> externalIdMap = null;
        boolean isExternalIdSetVisited = false;

        Map<String, String> customDirMap = null;
        boolean iscustomDiSetVisited = false;

        ArrayList<String> existingInBasketClassifications = null;

        Map<String, String> externalIdPasswordMap = new HashMap<String, String>();

        PersonName userComplexName = null;

        String contactComment = "Epic account modified by BranoBex Identity Management.";

        // This first pass counts the LinkedSubtemplateIDs and LinkedTemplateID items so that the
        // main loop knows which one is last. For example, three LinkedTemplateID items give
        // countOfLinkedTemp 3, and only the third adds the LinkedTemplatesConfig descriptor.
        for (Item item : items) {
            if (item.getName().equalsIgnoreCase("LinkedSubtemplateIDs")) {
                countOfSubTemp++;
            }
            if (item.getName().equalsIgnoreCase("LinkedTemplateID")) {
                countOfLinkedTemp++;
            }
        }
        // This collects one descriptor per changed field, naming the field and whether it is
        // replaced or appended. It is attached to the request just before sending.
        ArrayOfItem arrayOfAllItems = new ArrayOfItem();

        for (Item item : items) {
            // items without a value are skipped
            if(item.getValue() == null) {  
                continue;
            }
            epicItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            if (item.getName().equalsIgnoreCase("UserAlias")) {
                epicItem.setMode("Replace");
                epicItem.setName("UserAlias");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setUserAlias((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("SystemLoginID")) {
                epicItem.setMode("Replace");
                epicItem.setName("SystemLoginID");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setSystemLoginID((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("Name")) {
                epicItem.setMode("Replace");
                epicItem.setName("Name");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setName((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("EndDate")) {
                epicItem.setMode("Replace");
                epicItem.setName("EndDate");
                arrayOfAllItems.addItem(epicItem);
                String endDateString = null;
                // A Date is formatted with epicDateFormat and a String is passed through as given.
                // Any other type leaves the end date null.
                if (item.getValue() instanceof Date) {
                    Date endDate = (Date) item.getValue();
                    endDateString = epicDateFormat.format(endDate);
                } else if (item.getValue() instanceof String) {
                    endDateString = (String) item.getValue();
                }
                updateUserRequest.setEndDate(endDateString);
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("DefaultLoginDepartmentID")) {
                epicItem.setMode("Replace");
                epicItem.setName("DefaultLoginDepartmentID");
                arrayOfAllItems.addItem(epicItem);
                IDType idType = new IDType();
                idType.setID((String) item.getValue());
                idType.setType("External");
                updateUserRequest.setDefaultLoginDepartmentID(idType);
            } else if (item.getName().equalsIgnoreCase("LinkedSubtemplateIDs")) {
                lstSubLinkedTemplates.add(item);

                if (item.getOperation().equals(Item.Operation.Remove)) {
                    removeSubTemp = true;
                }

                // The pre-increment makes this true only on the last LinkedSubtemplateIDs item, so
                // one UserSubtemplateIDs descriptor is added however many items came in. The mode
                // is Append when the user has no current list and this last item is an Add. It is
                // Replace when the current list is non-empty. Any Remove among the items forces
                // Replace.
                if (countOfSubTemp == ++initialCntOfSubTemp) {
                    existingLinkedSubtempList = (ArrayList<String>) userMap.get("LinkedSubtemplateIDs");
                    if(existingLinkedSubtempList == null && item.getOperation().equals(Item.Operation.Add)){
                        epicItem.setMode("Append");
                    }else if(existingLinkedSubtempList != null && existingLinkedSubtempList.size() > 0) {
                        epicItem.setMode("Replace");    
                    }
                    if (removeSubTemp) {
                        epicItem.setMode("Replace");
                    }
                    epicItem.setName("UserSubtemplateIDs");
                    arrayOfAllItems.addItem(epicItem);    
                    existingLinkedSubtempList = null;                   
                }               
            } else if (item.getName().equalsIgnoreCase("LinkedTemplateID")) {
                lstLinkedTemplates.add(item);
                if (item.getOperation().equals(Item.Operation.Remove)) {
                    removeLinkedTemp = true;
                }
                // The same last-item rule applies to LinkedTemplateID. Setting
                // isLinkedTemplateItemSet stops the step after the loop from adding a second
                // LinkedTemplatesConfig descriptor.
                if (countOfLinkedTemp == ++initialCntOfLinkedTemp) {
                    existingLinkedtempList =  (ArrayList<String>) userMap.get("LinkedTemplateID");
                    if(existingLinkedtempList == null && item.getOperation().equals(Item.Operation.Add)){
                        epicItem.setMode("Append");
                    }else if(existingLinkedtempList != null && existingLinkedtempList.size() > 0) {
                        epicItem.setMode("Replace");    
                    }
                    if (removeLinkedTemp) {
                        epicItem.setMode("Replace");
                    }
                    epicItem.setName("LinkedTemplatesConfig");
                    arrayOfAllItems.addItem(epicItem);        
                    existingLinkedtempList = null;
                    isLinkedTemplateItemSet = true;
                }
            } else if (item.getName().equalsIgnoreCase("LinkedTemplateConfig")) {
                // LinkedTemplateConfig items add no descriptor of their own. They are combined
                // with the template IDs and the default template after the loop.
                lstLinkedTemplateConfigItems.add(item);
            } else if (item.getName().equalsIgnoreCase("DefaultLinkedTemplateID")) {
                // The default template is only recorded here, and it is used when the linked
                // template config is built.
                defaultTemplate = otos(item.getValue()); 
            } else if (item.getName().equalsIgnoreCase("UserRoles")) {
                UserRoleItems.add(item);
                epicItem.setName("UserRoleIDs");
                epicItem.setMode("Replace");
                arrayOfAllItems.addItem(epicItem);
            } else if (item.getName().equalsIgnoreCase("LinkedProviderID")) {
                epicItem.setName("LinkedProviderID");
                epicItem.setMode("Replace");
                arrayOfAllItems.addItem(epicItem);
                IDType idType = new IDType();
                idType.setID((String) item.getValue());
                idType.setType("External");
                updateUserRequest.setLinkedProviderID(idType);
            } else if (item.getName().equalsIgnoreCase("StartDate")) {
                epicItem.setMode("Replace");
                epicItem.setName("StartDate");
                arrayOfAllItems.addItem(epicItem);
                String startDateString = null;
                // The same Date-or-String rule as EndDate applies.
                if (item.getValue() instanceof Date) {
                    Date startDate = (Date) item.getValue();
                    startDateString = epicDateFormat.format(startDate);
                } else if (item.getValue() instanceof String) {
                    startDateString = (String) item.getValue();
                }
                updateUserRequest.setStartDate(startDateString);
            } else if (item.getName().equalsIgnoreCase("ReportGrouper1")) {
                epicItem.setMode("Replace");
                epicItem.setName("ReportGrouper1");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setReportGrouper1((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("ReportGrouper2")) {
                epicItem.setMode("Replace");
                epicItem.setName("ReportGrouper2");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setReportGrouper2((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("ReportGrouper3")) {
                epicItem.setMode("Replace");
                epicItem.setName("ReportGrouper3");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setReportGrouper3((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("Notes")) {
                // Notes are appended to the existing notes, while every other scalar field is
                // replaced.
                epicItem.setMode("Append");
                epicItem.setName("Notes");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setNotes((String) item.getValue());
            } else if (!skipUpdate && item.getName().equalsIgnoreCase("ContactComment")) {
                contactComment = otos(item.getValue()); 
            } else if (item.getName().equalsIgnoreCase("UserDictionaryPath")) {
                epicItem.setMode("Replace");
                epicItem.setName("UserDictionaryPath");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setUserDictionaryPath((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("LDAPOverrideID")) {
                epicItem.setMode("Replace");
                epicItem.setName("LDAPOverrideID");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setLDAPOverrideID((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("ContactDate")) {
                epicItem.setMode("Replace");
                epicItem.setName("ContactDate");
                arrayOfAllItems.addItem(epicItem);
                String contactDateString = null;
                // The same Date-or-String rule as EndDate applies.
                if (item.getValue() instanceof Date) {
                    Date contactDate = (Date) item.getValue();
                    contactDateString = epicDateFormat.format(contactDate);
                } else if (item.getValue() instanceof String) {
                    contactDateString = (String) item.getValue();
                }
                updateUserRequest.setContactDate(contactDateString);
            }//End ContactDate
            else if (item.getName().equalsIgnoreCase("InBasketClassifications")) {
                // The current classifications are loaded once, on the first such item, and only
                // that first item adds the descriptor. The list taken from userMap is changed in
                // place by every later item.
                if (existingInBasketClassifications == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Creating InBasketClassifications List with existing value");
                    }
                    existingInBasketClassifications = (ArrayList<String>) userMap.get("InBasketClassifications");
                    if (existingInBasketClassifications == null) {
                        existingInBasketClassifications = new ArrayList<String>();
                    }
                    epicItem.setMode("Replace");
                    epicItem.setName("InBasketClassifications");
                    arrayOfAllItems.addItem(epicItem);
                }
                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                ArrayList<String> temp = null;
                // Value must be a String or an ArrayList of Strings. Each Set clears the list, so
                // of several Set items only the last one's values remain, plus any later Add
                // items.
                switch (op) {
                    case Add:
                        if (value instanceof String) {
                            temp = new ArrayList<String>();
                            temp.add((String) value);
                        }
                        if (value instanceof List) {
                            temp = ((ArrayList<String>) value);
                        }
                        existingInBasketClassifications.addAll(temp);
                        break;
                    case Remove:
                        if (value instanceof String) {
                            temp = new ArrayList<String>();
                            temp.add((String) value);
                        }
                        if (value instanceof List) {
                            temp = ((ArrayList<String>) value);
                        }
                        existingInBasketClassifications.removeAll(temp);
                        break;
                    case Set:
                        if (value instanceof String) {
                            temp = new ArrayList<String>();
                            temp.add((String) value);
                        }
                        if (value instanceof List) {
                            temp = ((ArrayList<String>) value);
                        }
                        existingInBasketClassifications.clear();
                        existingInBasketClassifications.addAll(temp);
                        break;
                }
                // The request array is rebuilt after every item, so the request ends up holding
                // the result of all Add, Remove and Set items applied in order.
                ArrayOfstring arrayOfstring = new ArrayOfstring();
                String[] inBasketClassification = existingInBasketClassifications.toArray(new String[0]);
                arrayOfstring.setString(inBasketClassification);
                updateUserRequest.setInBasketClassifications(arrayOfstring);
            } else if (item.getName().startsWith("EmployeeDemographics_Index_")) {
                // The current demographics map is loaded once, on the first index item, and the
                // single EmployeeDemographics descriptor is added with it.
                if (employeeDemographicsMap == null) {
                    employeeDemographicsMap = userMap.get("EmployeeDemographics") == null ? new HashMap<String, String[]>() : (HashMap<String, String[]>) userMap.get("EmployeeDemographics");
                    epicItem.setMode("Replace");
                    epicItem.setName("EmployeeDemographics");
                    arrayOfAllItems.addItem(epicItem);
                }

                // only Add and Set put the entry (back) into the map
                switch (item.getOperation()) {
                    // Remove drops the entry keyed by the item's value and skips the put below.
                    // Operations other than Add, Remove and Set are ignored.
                    case Add:
                        break;
                    case Remove:
                        employeeDemographicsMap.remove(item.getValue());
                        continue;
                    // Unlike external identifiers, every Set clears the whole map. Only the last
                    // Set entry survives, together with any Add entries that come after it.
                    case Set:
                        employeeDemographicsMap.clear();
                        break;
                    default:
                        continue;
                }

                // The three sub-values come from sibling items with the same suffix. For example,
                // "EmployeeDemographics_Index_2" reads
                // "EmployeeDemographics_EmployeeDemographic1_2" through
                // "EmployeeDemographics_EmployeeDemographic3_2". An entry is a three-element array
                // keyed by the index item's value.
                String[] subAttr;
                subAttr = new String[3];
                subAttr[0] = (String)getValue(item.getName().replace("EmployeeDemographics_Index_",
                "EmployeeDemographics_EmployeeDemographic1_"), items);
                subAttr[1] = (String)getValue(item.getName().replace("EmployeeDemographics_Index_",
                "EmployeeDemographics_EmployeeDemographic2_"), items);
                subAttr[2] = (String)getValue(item.getName().replace("EmployeeDemographics_Index_",
                "EmployeeDemographics_EmployeeDemographic3_"), items);

                employeeDemographicsMap.put((String) item.getValue(), subAttr);

            } else if (item.getName().toLowerCase().startsWith("ExternalIdentifier_type".toLowerCase())) {
                // The current identifiers are loaded once, and a single ExternalIdentifiers
                // descriptor covers every identifier item.
                if (externalIdMap == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Getting map of Existing values from Manage system");
                    }
                    if (userMap.get("ExternalIdentifiers") == null) {
                        externalIdMap = new HashMap<String, Object[]>();
                    } else {
                        externalIdMap = (Map<String, Object[]>) userMap.get("ExternalIdentifiers");
                    }
                    epicItem.setMode("Replace");
                    epicItem.setName("ExternalIdentifiers");
                    arrayOfAllItems.addItem(epicItem);
                }
                // The name is lowercased before the replacement, so the sibling names are
                // lowercase apart from the inserted text. For example, "ExternalIdentifier_type_1"
                // gives "externalidentifier_id_1", "externalidentifier_isActive_1" and
                // "externalidentifier_password_1".
                String externalIdentifierIdItemName = item.getName().toLowerCase().replaceFirst("_type", "_id");
                String externalIdentifierItemIsActive =  item.getName().toLowerCase().replaceFirst("_type", "_isActive");
                String externalIdentifierItemPassword =  item.getName().toLowerCase().replaceFirst("_type", "_password");
                String externalIdentifierIdItemValue = otos(getValue(externalIdentifierIdItemName, items));
                boolean isActive = otob(getValue(externalIdentifierItemIsActive, items));
                String externalIdentifierItemPasswordValue = otos(getValue(externalIdentifierItemPassword, items));
                // Each map value is {id, isActive}, keyed by the identifier type taken from the
                // item's value.
                Object[] externalIdentifierValueArray = new Object[]{externalIdentifierIdItemValue, isActive};

                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                switch (op) {
                    case Add:
                        externalIdMap.put((String) value, externalIdentifierValueArray);
                        // Passwords are not part of the update request. They are collected here
                        // and sent in a separate call only after the main update returns without
                        // an exception.
                        if (externalIdentifierItemPassword != null) {
                            externalIdPasswordMap.put((String) value, externalIdentifierItemPasswordValue);
                        }
                        break;
                    case Remove:
                        externalIdMap.remove((String) value);
                        break;
                    case Set:
                        // Only the first Set item clears the map, so several Set items together
                        // form the complete new set. Add and Remove change the existing entries.
                        if (!isExternalIdSetVisited) {
                            externalIdMap.clear();
                            isExternalIdSetVisited = true;

                        }
                        externalIdMap.put((String) value, externalIdentifierValueArray);
                        if (externalIdentifierItemPassword != null) {
                            externalIdPasswordMap.put((String) value, externalIdentifierItemPasswordValue);
                        }
                        break;
                }
            } else if (item.getName().toLowerCase().startsWith("CustomUserDictionary_index".toLowerCase())) {
                // The current dictionaries are loaded once, and a single CustomUserDictionaries
                // descriptor covers every dictionary item.
                if (customDirMap == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Getting map of Existing values from Manage system");
                    }
                    if (userMap.get("CustomUserDictionaries") == null) {
                        customDirMap = new HashMap<String, String>();
                    } else {
                        customDirMap = (Map<String, String>) userMap.get("CustomUserDictionaries");
                    }
                    epicItem.setMode("Replace");
                    epicItem.setName("CustomUserDictionaries");
                    arrayOfAllItems.addItem(epicItem);
                }
                String custDirItemName = item.getName().toLowerCase().replaceFirst("_index", "_value");
                String custDirItemValue = otos(getValue(custDirItemName, items));
                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                switch (op) {
                    case Add:
                        customDirMap.put((String) value, custDirItemValue);
                        break;
                    case Remove:
                        customDirMap.remove((String) value);
                        break;
                    case Set:
                        // As with external identifiers, only the first Set clears the map, so all
                        // Set items together become the new full set of dictionaries.
                        if (!iscustomDiSetVisited) {
                            customDirMap.clear();
                            iscustomDiSetVisited = true;
                        }
                        customDirMap.put((String) value, custDirItemValue);
                        break;
                }
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("AuthenticationConfigurationID")) {
                epicItem.setMode("Replace");
                epicItem.setName("AuthenticationConfigurationID");
                arrayOfAllItems.addItem(epicItem);
                IDType idType = new IDType();
                idType.setID((String) item.getValue());
                idType.setType("External");
                updateUserRequest.setAuthenticationConfigurationID(idType);
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("IsActive")) {
                epicItem.setMode("Replace");
                epicItem.setName("IsActive");
                arrayOfAllItems.addItem(epicItem);
                boolean isActive = otob(item.getValue());
                updateUserRequest.setIsActive(isActive);
            } else if (item.getName() != null && (item.getName().equalsIgnoreCase("IsBlocked") || item.getName().equalsIgnoreCase("BlockReason") || item.getName().equalsIgnoreCase("BlockComment"))) {
                // The first of IsBlocked, BlockReason or BlockComment calls processBlockStatus
                // with the full item list. Later ones are skipped once the request has a block
                // status.
                if (updateUserRequest.getBlockStatus() == null) {
                    processBlockStatus(updateUserRequest, items, userMap, arrayOfAllItems);
                }
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("Sex")) {
                epicItem.setMode("Replace");
                epicItem.setName("Sex");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setSex((String) item.getValue());
            }  if (item.getName() != null && item.getName().equalsIgnoreCase("UserPhotoPath")) {
                epicItem.setMode("Replace");
                epicItem.setName("UserPhotoPath");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setUserPhotoPath((String) item.getValue());
            }  if (item.getName() != null && item.getName().equalsIgnoreCase("ForceContactCreation")) {
                epicItem.setMode("Replace");
                epicItem.setName("ForceContactCreation");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setForceContactCreation(otob(item.getValue()));
            }  if (item.getName() != null && item.getName().equalsIgnoreCase("ProviderAtLoginOption")) {
                epicItem.setMode("Replace");
                epicItem.setName("ProviderAtLoginOption");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setProviderAtLoginOption((String) item.getValue());
            } else if (item.getName().startsWith("CategoryReportGrouper")) {
                List<String> catagoryReportGroupList = new ArrayList<String>();
                // The first item for a given grouper name starts from the user's current list in
                // userMap, keyed by the same name.
                if (!categoryReportGrouperMap.containsKey(item.getName())) {
                    catagoryReportGroupList = (List<String>) userMap.get(item.getName());
                    catagoryReportGroupList = catagoryReportGroupList == null ? new ArrayList<String>() : catagoryReportGroupList;
                }
                prepareCategoryReportGrouperList(catagoryReportGroupList, item);
                categoryReportGrouperMap.put(item.getName(), catagoryReportGroupList);
            } else if (item.getName().startsWith("UserComplexName_")) {
                // The complex name starts from the user's existing values once. Each
                // UserComplexName_ item then changes that same object.
                if (userComplexName == null) {
                   userComplexName =  prepareuserComplexNameObjectWithExistingValues(userMap);
                }
                prepareUserComplexNameObject(userComplexName, item);
            }
        } //for loop
        
        // Each collected map is written to the request only if at least one item touched it. An
        // untouched attribute is left out of the request.
        if (employeeDemographicsMap != null) {
            processEmployeeDemographics(employeeDemographicsMap, updateUserRequest);
        }
        if (externalIdMap != null) {
            processExternalIdentifiers(externalIdMap, updateUserRequest);
        }
        if (customDirMap != null) {
            processCustomUserDictionaries(customDirMap, updateUserRequest);
        }
        if(lstSubLinkedTemplates.size()>0){
            updateUserRequest.setUserSubtemplateIDs(processSubLinkedTemplates(lstSubLinkedTemplates, userMap));    
        }
        
        if (!UserRoleItems.isEmpty()) {
            updateUserRequest.setUserRoleIDs(processUserRoles(UserRoleItems, userMap));
        }
        // Its descriptor is added after the loop so that one UserComplexName entry covers all the
        // UserComplexName_ items.
        if(userComplexName != null){
            epicItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            epicItem.setMode("Replace");
            epicItem.setName("UserComplexName");
            arrayOfAllItems.addItem(epicItem);
            updateUserRequest.setUserComplexName(userComplexName);
        }
        if (lstLinkedTemplates.size() > 0 || lstLinkedTemplateConfigItems.size() > 0 || defaultTemplate != null) {

            // This adds the descriptor when only LinkedTemplateConfig or DefaultLinkedTemplateID
            // items came in, and no LinkedTemplateID item did.
            if(!isLinkedTemplateItemSet){
                epicItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
                epicItem.setMode("Replace");
                epicItem.setName("LinkedTemplatesConfig");
                arrayOfAllItems.addItem(epicItem);   
            }
            updateUserRequest.setLinkedTemplatesConfig(prepareLinkedTemplateConfig(lstLinkedTemplates, lstLinkedTemplateConfigItems, userMap, defaultTemplate));
        }
        
        updateUserRequest.setItems(arrayOfAllItems); 
        if(!Util.isEmpty(categoryReportGrouperMap))
            processCategoryReportGrouper(categoryReportGrouperMap, updateUserRequest);
        // A contact comment is attached to every update unless skipUpdate is set. The default text
        // is used when no ContactComment item came in.
        if(!skipUpdate){
            if(log.isDebugEnabled()){
                log.debug("ContactComment in update operation "+contactComment);
            }
            processContactComment(updateUserRequest, contactComment,null);
        }

        // Both exception kinds mark every item failed with the error text and return false, so
        // nothing below runs after a failure.
        try {
            updateUserResoponse = updateUser(updateUserRequest);
        } catch (ConnectorException ex) {
            if (log.isErrorEnabled()) {
                log.error("Update User operation failed. Error :  " + ex.getDetailedError());
            }
            setItemsFailed("Update User operation failed. Error :  " + ex.getDetailedError(), items);
            return false;
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error("Update User operation failed. Error :  " + ex.getMessage());
            }
            setItemsFailed("Update User operation failed. Error :  " + ex.getMessage(), items);
            return false;
        }

        PersonnelManagementUpdateUser2Response updateResult = null;
        if (updateUserResoponse != null) {
            updateResult = updateUserResoponse.getUpdateUserResult();
        }
        // The messages are only logged and do not affect the returned value.
        if (updateResult != null) {
            String[] messages = updateResult.getMessages().getString();
            if (messages != null && log.isDebugEnabled()) {
                log.debug("Exit Update for All attributes , messages : " + messages);
            }
        }

        // The password call's messages are added to the caller's result. This step never runs when
        // the update call failed, because the method has already returned false.
        if (!externalIdPasswordMap.isEmpty()) {
            Result passwdResult = setUserExternalPasswords(externalIdPasswordMap, id);
            result.add(passwdResult.getMessages());
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting performUpdateUser()...");
        }
        return true;
    }
	

	private PersonName prepareuserComplexNameObjectWithExistingValues(Map<String, Object> userMap){
		
		if(log.isDebugEnabled())
			log.debug("Entering prepareuserComplexNameObjectWithExistingValues()...");
		
		PersonName userComplexName = new PersonName();
		
		//set existing user details to userComplexName object
		for(String attr : userMap.keySet()) {
			// The prefix check is case-sensitive while the field names below are matched ignoring
			// case, so a key like "usercomplexname_FirstName" is skipped. Fields absent from the
			// map stay unset on the returned name.
			if(attr.startsWith("UserComplexName_")) {
				if("UserComplexName_AcademicTitle".equalsIgnoreCase(attr))
					userComplexName.setAcademicTitle((String) userMap.get(attr));
				if("UserComplexName_FatherName".equalsIgnoreCase(attr))
					userComplexName.setFatherName((String) userMap.get(attr));
				if("UserComplexName_FirstName".equalsIgnoreCase(attr))
					userComplexName.setFirstName((String) userMap.get(attr));
				if("UserComplexName_GivenNameInitials".equalsIgnoreCase(attr))
					userComplexName.setGivenNameInitials((String) userMap.get(attr));
				if("UserComplexName_GrandfatherName".equalsIgnoreCase(attr))
					userComplexName.setGrandfatherName((String) userMap.get(attr));				
				if("UserComplexName_LastName".equalsIgnoreCase(attr))
					userComplexName.setLastName((String) userMap.get(attr));
				if("UserComplexName_LastNamePrefix".equalsIgnoreCase(attr))
					userComplexName.setLastNamePrefix((String) userMap.get(attr));
				if("UserComplexName_PrimaryTitle".equalsIgnoreCase(attr))
					userComplexName.setPrimaryTitle((String) userMap.get(attr));			
				if("UserComplexName_SpouseLastName".equalsIgnoreCase(attr))
					userComplexName.setSpouseLastName((String) userMap.get(attr));
				if("UserComplexName_MiddleName".equalsIgnoreCase(attr))
					userComplexName.setMiddleName((String) userMap.get(attr));
				if("UserComplexName_SpouseLastNameFirst".equalsIgnoreCase(attr))
					userComplexName.setSpouseLastNameFirst(otob(userMap.get(attr)));				
				if("UserComplexName_SpousePrefix".equalsIgnoreCase(attr))
					userComplexName.setSpousePrefix((String) userMap.get(attr));
				if("UserComplexName_Suffix".equalsIgnoreCase(attr))
					userComplexName.setSuffix((String) userMap.get(attr));
			}
		}		
		if(log.isDebugEnabled())
			log.debug("Exiting prepareuserComplexNameObjectWithExistingValues()...");
		
		return userComplexName;
	}
	
	/**
	 * Copies each CategoryReportGrouper1 to 6 list onto the request and appends a "Replace" item
	 * naming that field. The item gets the canonical name whatever the key's case, and keys
	 * outside these six are ignored.
	 */
	private void processCategoryReportGrouper(Map<String, List<String>> categoryReportGrouperMap, UpdateUserE updateUserRequest){
		
		if(log.isDebugEnabled())
			log.debug("Entering processCategoryReportGrouper()...");
		
		ArrayOfItem arrayOfItems = updateUserRequest.getItems();		
		for(String itemName : categoryReportGrouperMap.keySet()) {			
			// An item is built for every key but added only when the key matches one of the six
			// names.
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item categoryReportGroupItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			List<String> categoryReportGrouperList = categoryReportGrouperMap.get(itemName);
			if("CategoryReportGrouper1".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper1(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper1");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper2".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper2(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper2");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper3".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper3(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper3");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper4".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper4(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper4");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper5".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper5(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper5");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper6".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper6(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper6");
				arrayOfItems.addItem(categoryReportGroupItem);
			}	
			
		}
				
		updateUserRequest.setItems(arrayOfItems);
		
		if(log.isDebugEnabled())
			log.debug("Exiting processCategoryReportGrouper()...");
	}
	
	/**
	 * Applies an Add, Remove or Set item to the list in place. Unlike createAttributeList, values
	 * are not parsed for ";". Set clears the list even when the value is neither a List nor a
	 * String.
	 */
	private void prepareCategoryReportGrouperList(List<String> catagoryReportGrouperList, Item item){
		
		if(log.isDebugEnabled())
			log.debug("Entering prepareCategoryReportGrouperList");
			
			Object itemValue = item.getValue();
			Item.Operation op = item.getOperation();
			switch (op){
				case Add:
					if (itemValue instanceof List){
						catagoryReportGrouperList.addAll((List) itemValue);
					}
					else if(itemValue instanceof String){
						catagoryReportGrouperList.add((String) itemValue);
					}
					
					break;
				case Remove:
					if (itemValue instanceof List){
						catagoryReportGrouperList.removeAll((List) itemValue);
					}
					else if(itemValue instanceof String){
						catagoryReportGrouperList.remove((String) itemValue);
					}
					break;
				case Set:
					catagoryReportGrouperList.clear();
					if (itemValue instanceof List){
						catagoryReportGrouperList.addAll((List) itemValue);
					}
					else if(itemValue instanceof String){
						catagoryReportGrouperList.add((String) itemValue);
					}
					break;	
			}
			
			if(log.isDebugEnabled())
				log.debug("Exiting prepareCategoryReportGrouperList");
		}
	
	
	private void setItemsFailed(String errorString, List<Item> items){
		if(log.isDebugEnabled())
			log.debug("Entering setItemsFailed()...");
		
		// Every item is marked Failed, but only the first carries the error text. An empty list
		// records nothing.
		if(!Util.isEmpty(items)){						
			for(Item item : items){
				Result itemResult = new Result(Result.Status.Failed);
				item.setResult(itemResult);								
			}
			Result result = new Result(Result.Status.Failed);
			result.add(errorString);
			result.setMessages(new ArrayList<String>(Arrays.asList(errorString)));
			items.get(0).setResult(result);
		}
		
		if(log.isDebugEnabled())
			log.debug("Exiting setItemsFailed()...");
	}
	
	private void createAttributeList(List<String> existingAttributeList, Item item){
		
		if(log.isDebugEnabled())
			log.debug("Entering createAttributeList()...");
		
		
		Item.Operation op = item.getOperation();
		String value = null;
		// The operation must not be null, since switching on a null enum throws
		// NullPointerException.
		switch (op) {
		case Add:
			if (item.getValue() instanceof List) {
				List<String> attrList = (List<String>) item.getValue();
				for(String val : attrList){
					// " ; ".trim() is just ";", so any value containing a semicolon is stored as
					// its parsed id rather than as given. A value whose first part lacks "=" is
					// stored as null.
					if(val != null && val.contains(" ; ".trim()))
						existingAttributeList.add(getIdByParseIdName(val));
					else
						existingAttributeList.add(val);
				}
			} else if (item.getValue() instanceof String) {
				value = (String) item.getValue();
				if(value != null && value.contains(" ; ".trim()))
					existingAttributeList.add(getIdByParseIdName(value));
				else
					existingAttributeList.add(value);
			}
			break;
		// Remove parses values the same way Add does, so an "id=...;name=..." value matches the id
		// stored for it. List.remove drops only the first equal entry.
		case Remove:
			if (item.getValue() instanceof List) {
				List<String> attrList = (List<String>) item.getValue();
				for(String val : attrList){
					if(val != null && val.contains(" ; ".trim()))
						existingAttributeList.remove(getIdByParseIdName(val));
					else
						existingAttributeList.remove(val);
				}
			} else if (item.getValue() instanceof String) {
				value = (String) item.getValue();
				if(value != null && value.contains(" ; ".trim()))
					existingAttributeList.remove(getIdByParseIdName(value));
				else
					existingAttributeList.remove(value);
			}
			break;
		// Set clears first, so a value that is neither a List nor a String leaves the list empty.
		// Add and Remove ignore such values.
		case Set:
			existingAttributeList.clear();
			if (item.getValue() instanceof List) {
				List<String> attrList = (List<String>) item.getValue();
				for(String val : attrList){
					if(val != null && val.contains(" ; ".trim()))
						existingAttributeList.add(getIdByParseIdName(val));
					else
						existingAttributeList.add(val);
				}
			} else if (item.getValue() instanceof String) {
				value = (String) item.getValue();
				if(value != null && value.contains(" ; ".trim()))
					existingAttributeList.add(getIdByParseIdName(value));
				else
					existingAttributeList.add(value);
			}
			break;
		}
		
		if(log.isDebugEnabled())
			log.debug("Exiting createAttributeList()...");
		
		
	}
	
	/**
	 * Entries that parse to null are dropped, so the result can be shorter than the input.
	 */
	private List<String> getIdByParseIdName(ArrayList<String> idNameList){
		List<String> idList = new ArrayList<String>();
		if(!Util.isEmpty(idNameList)){
			for(String entry : idNameList){
				String id = getIdByParseIdName(entry);
				if(id != null)
					idList.add(id);				
			}
		}
		return idList;
	}
	
	//Takes the value after "=" in the first ";"-separated part, or the whole string when it has no ";"
	private String getIdByParseIdName(String idNameString){			
		
		if(log.isDebugEnabled())
			log.debug("Entering getIdByParseIdName for " + idNameString);
		
		if(idNameString != null){
			// All spaces are removed first, so "id = 123 ; name = Foo" becomes "id=123;name=Foo"
			// and yields "123". A value without ";" comes back with its spaces stripped, so "ab c"
			// gives "abc".
			idNameString = idNameString.replaceAll(" ", "");
			if(!idNameString.contains(" ; ".trim()))
				return idNameString;
			String[] idNameArray = idNameString.split(" ; ".trim());
	         if(idNameArray != null && idNameArray.length >= 1){
	        	 String idObject = idNameArray[0];
	        	 if(idObject != null && idObject.contains(" = ".trim())){
	        		 String[] idName = idObject.split(" = ".trim());
	        		 // With more than one "=", only the text between the first and second is kept,
	        		 // so "id=1=2" gives "1". A first part without "=" falls through to null.
	        		 if(idName != null && idName.length >= 2){
	        			 if(idName[1] != null)
	        				 return idName[1].trim();	        			 
	        		 }
	        	 } 
	         }
		}
		return null;		
	}
	
	private boolean updateCommunityUser(List<Item> comminityUserItems, String id, Map<String, Object> userMap ){
		if(log.isDebugEnabled())
			log.debug("Entering updateCommunityUser()for UserID "+id);
				
		List<String> exstingUserContext = null;
		List<String> exstingSiteManagerContext = null;		
		UpdateCommunityUser updateCommunityUser = new UpdateCommunityUser();
		updateCommunityUser.setUserID(getIDType(id));
		
		// Items are matched by name ignoring case, and items with any other name are skipped.
		for(Item item : comminityUserItems){
			if("CommunityUser_WebExternalIdentifier".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setWebExternalIdentifier((String)item.getValue());
			else if("CommunityUser_ReceiveExternalEmail".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setReceiveExternalEmail(otob(item.getValue()));
			else if("CommunityUser_Deactivated".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setDeactivated(otob(item.getValue()));
			else if("CommunityUser_ReceiveGroupNotifications".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setReceiveGroupNotifications(otob(item.getValue()));
			else if("CommunityUser_UserContexts".equalsIgnoreCase(item.getName())){
				// The existing list is fetched once, on the first matching item, so several items
				// for the same attribute are applied in order to one list. It is the list held in
				// userMap, not a copy, so the map sees every change.
				if(exstingUserContext == null){
					if(userMap != null)							
						exstingUserContext = (List<String>) userMap.get("CommunityUser_UserContexts");
					exstingUserContext = exstingUserContext == null ? new ArrayList<String>() : exstingUserContext;
				}
				Item.Operation op = item.getOperation();
				switch (op) {
				case Add:
					if (item.getValue() instanceof List)
						exstingUserContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingUserContext.add((String)item.getValue());
					break;
				case Remove:
					if (item.getValue() instanceof List)
						exstingUserContext.removeAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingUserContext.remove((String)item.getValue());
					break;
				case Set:
					exstingUserContext.clear();
					if (item.getValue() instanceof List)
						exstingUserContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingUserContext.add((String)item.getValue());
					break;
				}				
			}else if("CommunityUser_SiteManagerContexts".equalsIgnoreCase(item.getName())){
				if(exstingSiteManagerContext == null){
					if(userMap != null)							
						exstingSiteManagerContext = (List<String>) userMap.get("CommunityUser_SiteManagerContexts");
					exstingSiteManagerContext = exstingSiteManagerContext == null ? new ArrayList<String>() : exstingSiteManagerContext;
				}
				Item.Operation op = item.getOperation();
				switch (op) {
				case Add:
					if (item.getValue() instanceof List)
						exstingSiteManagerContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingSiteManagerContext.add((String)item.getValue());
					break;
				case Remove:
					if (item.getValue() instanceof List)
						exstingSiteManagerContext.removeAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingSiteManagerContext.remove((String)item.getValue());
					break;
				case Set:
					exstingSiteManagerContext.clear();
					if (item.getValue() instanceof List)
						exstingSiteManagerContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingSiteManagerContext.add((String)item.getValue());
					break;
				}
			}						
		}
		
		// Contexts are sent only when the resulting list is non-empty. If every context was
		// removed, or none were set, the field is left unset on the request.
		if(!Util.isEmpty(exstingUserContext)){
			MultiStringIn multiStringIn = new MultiStringIn(); 
			ArrayOfstring userContextArray = new ArrayOfstring();
			for(String userContext: exstingUserContext){
				userContextArray.addString(userContext);
			}
			multiStringIn.setValues(userContextArray);
			updateCommunityUser.setUserContexts(multiStringIn);
		}
				
		if(!Util.isEmpty(exstingSiteManagerContext)){
			MultiStringIn multiStringIn = new MultiStringIn(); 
			ArrayOfstring siteManagerContextArray = new ArrayOfstring();
			for(String siteManagerContext: exstingSiteManagerContext){
				siteManagerContextArray.addString(siteManagerContext);
			}
			multiStringIn.setValues(siteManagerContextArray);
			updateCommunityUser.setSiteManagerContexts(multiStringIn);
		}		
				
		// stub2016 starts as null, so the module must be connected before the request is sent.
		connectPersonnelManagement2016Module();
		
		// Each failure path marks every community user item failed and returns false. The specific
		// fault types are caught before the general Exception so their fault message can be
		// logged.
		try {
			stub2016.updateCommunityUser(updateCommunityUser);
		} catch (RemoteException e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage());
			setItemsFailed("Update CommunityUser failed. " + e.getMessage(), comminityUserItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), comminityUserItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateCommunityUser_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), comminityUserItems);
			return false;
		}catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage());
			setItemsFailed("Update CommunityUser failed. " + e.getMessage(), comminityUserItems);
			return false;
		}
		
		if(log.isDebugEnabled())
			log.debug("Exiting updateCommunityUser()...");
		
		return true;
	}

    /**
     * Update user
     *
     * @param updateUserReq
     * @return
     * @throws ConnectorException
     */
    private UpdateUserResponseE updateUser(UpdateUserE updateUserReq) {
        if (log.isDebugEnabled()) {
            log.debug("Entering updateUser()...");
        }
        connectPersonnelManagement2014Module();
        UpdateUserResponseE updateResponse = null;
        try {
            updateResponse = stub2014.updateUser(updateUserReq);
        } catch (RemoteException e) {
            String url = null;
            // The order of these checks matters. The unknown-host check tests the cause's type,
            // but the checks after it match substrings of the message. Any message that contains
            // the text "404" anywhere reaches the 404 branch, so the more specific timeout and SSL
            // checks must come before it.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
                        + "b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
                throw ex;
            } else if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            } else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
                    || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (compareExceptionMessage(e, "404")) {
                // url stays null if xmlURL is malformed, and the suggestion below then shows
                // 'null' as the resource. The warning logs the RemoteException's message, not the
                // parse error's.
                try {
                    url = new URL(config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. "
                                + e.getMessage());
                    }
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. "
                        + "Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned "
                        + "in the Epic URL is correct. The URL resource is '" + url + "' "
                        + "b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion(
                        "Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            }
        } catch (IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage e) {
            // The fault detail is read back from the stub after the call fails, not from the
            // exception, and it may be null. Missing-user codes are checked first so they become
            // ObjectNotFoundException before the permission and validation lists are tried.
            String faultMessage = getFaultMessage(stub2014);
            if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + updateUserReq.getUserID() + "' was not found.", null, null);
            }
            // These Epic fault codes mean the service account lacks rights, so they map to
            // InsufficientPermissionException.
            String[] messages = {
                "LICENSE-NOT-FOUND",
                "ITEMS-PROTECTED"
            };
            if (compareFaultMessage(faultMessage, messages)) {
                throw new InsufficientPermissionException(
                        "Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
                        "Furnish appropriate permission to the user on the updateUser web service.", e);
            }
            // These codes mean a field in the request was rejected, so they map to
            // InvalidRequestException. A code that matches none of the lists falls through to a
            // plain ConnectorException.
            messages = new String[]{
                "INVALID-NAME",
                "NO-USER-ID",
                "INVALID-NOTES",
                "NO-INDEX",
                "INVALID-CONTACT-DATE",
                "INVALID-SYSTEM-LOGIN-ID",
                "INVALID-USER-ALIAS",
                "INVALID-USER-ROLE-ID",
                "INVALID-CUSTOM-DICT",
                "INVALID-REPORT-GROUPER",
                "INVALID-START-DATE",
                "INVALID-END-DATE",
                "INVALID-ACTIVE-DATES",
                "INVALID-DICT-PATH",
                "INVALID-SUBTEMPLATES",
                "INVALID-SUBTEMPLATE-ID",
                "INVALID-AUTH-CONFIG-ID",
                "INVALID-BLOCK-STATUS-REASON",
                "INVALID-LINKED-PROVIDER-ID",
                "INVALID-LOGIN-DEPT-ID",
                "INVALID-EXTERNAL-ID",
                "INVALID-LDAP-OVERRIDE-ID",
                "INVALID-LINKED-TEMPLATES-CONFIG",
                "INVALID-AVAILABLE-TEMPLATE-ID",
                "INVALID-DEFAULT-TEMPLATE-ID",
                "DUP-EXTERNAL-ID-TYPE",
                "INVALID-IB-CLASS"
            };
            if (compareFaultMessage(faultMessage, messages)) {
                InvalidRequestException ex = new InvalidRequestException(e);
                ex.setDetailedError("One or more input in the request is invalid. " + e.getMessage()
                        + ", fault message: " + faultMessage);
                throw ex;
            }
            throw new ConnectorException("Request execution failed." + e.getMessage() + ", fault message:  " + faultMessage, null, e);
        } catch (IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage e) {
            // An internal fault from Epic is reported as a connection failure, with the stub's
            // fault detail appended.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2014));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity "
                    + "between Identity Server and Epic host."
                    + "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting updateUser()...");
        }
        return updateResponse;
    }

    /**
     * SetUserExternalPasswords is set after create account and update account
     * Set the external password and XML ID type for an external user.
     *
     * @param externalIdPasswordMap
     * @param id
     * @return
     */
    private Result setUserExternalPasswords(Map<String, String> externalIdPasswordMap, String id) {
        if (log.isDebugEnabled()) {
            log.debug("Entering setUserExternalPasswords()...");
            log.debug("setUserExternalPasswords for the account '" + id + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        String errorMsg = "Create account completed successfully for the user " + id + " , but failed to set the user's external password. ";
        if (isUpdate) {
            errorMsg = "Update account completed successfully for the user " + id + " , but failed to set the user's external password. ";
        }
        try {
            connectPersonnelManagementModule();
            // With a null id no request is sent, and the result comes back Committed with no
            // messages.
            if (id != null) {
                SetUserExternalPasswords setUserExternalPasswords = new SetUserExternalPasswords();
                setUserExternalPasswords.setUserID(id);
                setUserExternalPasswords.setUserIDType("External");
                ArrayOfExternalPassword arrayOfExternalPassword = new ArrayOfExternalPassword();

                // Each map key is an external ID type and its value is the password for that type,
                // giving one ExternalPassword per entry. An empty map sends an empty array.
                Iterator<String> keys = externalIdPasswordMap.keySet().iterator();
                while (keys.hasNext()) {
                    String externalID = keys.next();
                    ExternalPassword externalPassword = new ExternalPassword();
                    externalPassword.setIDType(externalID);
                    externalPassword.setPassword(externalIdPasswordMap.get(externalID));
                    arrayOfExternalPassword.addExternalPassword(externalPassword);
                }
                setUserExternalPasswords.setExternalPasswords(arrayOfExternalPassword);
                // The response is only logged. Errors reach this method only as the exceptions
                // caught below.
                SetUserExternalPasswordsResponse res = stub2012.setUserExternalPasswords(setUserExternalPasswords);
                PersonnelManagementSetUserExternalPasswordsResponse response = res.getSetUserExternalPasswordsResult();
                if (log.isDebugEnabled()) {
                    log.debug("Successfully executed the SetUserExternalPassword call. Response: " + response);
                }
            }
        } catch (RemoteException e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage());
            }
            result.add(errorMsg + e.getMessage());
        } catch (IPersonnelManagement2012_SetUserExternalPasswords_ApplicationFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
            }
            result.add(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
        } catch (IPersonnelManagement2012_SetUserExternalPasswords_InternalFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
            }
            result.add(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
        } catch (ConnectorException e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage());
            }
            result.add(errorMsg + e.getMessage());
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage());
            }
            result.add(errorMsg + e.getMessage());
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting setUserExternalPasswords()...");
        }
        return result;
    }

    /**
     * Enable user
     *
     * @param nativeIdentifier
     * @param options
     * @return
     */
    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) {
        if (log.isDebugEnabled()) {
            log.debug("Entering enable()...");
            log.debug("Enable the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try {
            connectPersonnelManagement2014Module();
            verifyAdminUser();

            String contactComment = "Epic account made active and enabled Epic login by BranoBex Identity Management.";
            eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = null;
            UpdateUserE enableUserRequest = new UpdateUserE();
            // Items lists, in Replace mode, each field this request sets. BlockStatus and IsActive
            // are each set on the request and also named here.
            ArrayOfItem arrayOfItems = new ArrayOfItem();

            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            enableUserRequest.setUserID(nativeIdentifier);
            enableUserRequest.setUserIDType("External");
            BlockStatus blockStatus = new BlockStatus();
            blockStatus.setIsBlocked(false);
            enableUserRequest.setBlockStatus(blockStatus);
            item.setMode("Replace");
            item.setName("BlockStatus");
            arrayOfItems.addItem(item);

            enableUserRequest.setIsActive(true);
            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            item.setMode("Replace");
            item.setName("IsActive");
            arrayOfItems.addItem(item);
            enableUserRequest.setItems(arrayOfItems);

            // The default contact comment is handed over together with the options, before the
            // request is sent.
            processContactComment(enableUserRequest, contactComment, options);
            UpdateUserResponseE enableUserResponse = updateUser(enableUserRequest);
            PersonnelManagementUpdateUser2Response response = enableUserResponse.getUpdateUserResult();
            if (response != null) {
                log.debug("Enable the account '" + nativeIdentifier + "' is successful. Response: " + response);
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to enable the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to enable the account '" + nativeIdentifier
                    + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting enable()...");
        }
        return result;
    }

    /**
     * Disable user
     *
     * @param nativeIdentifier
     * @param options
     * @return
     */
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options) {
        if (log.isDebugEnabled()) {
            log.debug("Entering disable()...");
            log.debug("Disable the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try {
            connectPersonnelManagement2014Module();
            verifyAdminUser();
            String contactComment = "Epic account made inactive and disabled Epic login by BranoBex Identity Management.";
            eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = null;
            UpdateUserE disableUserRequest = new UpdateUserE();
            ArrayOfItem arrayOfItems = new ArrayOfItem();

            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            disableUserRequest.setUserID(nativeIdentifier);
            disableUserRequest.setUserIDType("External");
            BlockStatus blockStatus = new BlockStatus();
            blockStatus.setIsBlocked(true);
            // Both the reason and the comment are optional. When a value is absent, that field is
            // simply not set on the BlockStatus.
            String blockReason = otos(getValue("BlockReason", options));
            if (blockReason != null) {
                blockStatus.setReason(blockReason);
            }
            String blockComment = otos(getValue("BlockComment", options));
            if (blockComment != null) {
                blockStatus.setComment(blockComment);
            }
            disableUserRequest.setBlockStatus(blockStatus);
            item.setMode("Replace");
            item.setName("BlockStatus");
            arrayOfItems.addItem(item);

            // The deactivation is listed in Items just as the block is, so both fields are
            // replaced by this single call.
            disableUserRequest.setIsActive(false);
            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            item.setMode("Replace");
            item.setName("IsActive");
            arrayOfItems.addItem(item);
            disableUserRequest.setItems(arrayOfItems);

            processContactComment(disableUserRequest, contactComment, options);
            UpdateUserResponseE disableUserResponse = updateUser(disableUserRequest);
            PersonnelManagementUpdateUser2Response response = disableUserResponse.getUpdateUserResult();
            if (response != null) {
                log.debug("Disable the account '" + nativeIdentifier + "' is successful. Response: " + response);
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to disable the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to disable the account '" + nativeIdentifier
                    + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting disable()...");
        }
        return result;
    }

    /**
     * Delete account/user
     *
     * @param id
     * @param options
     * @return
     */
    @Override
    public Result delete(String id, Map<String, Object> options) {
        if (log.isDebugEnabled()) {
            log.debug("Entering delete()...");
            log.debug("Delete the " + objectType + " '" + id + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try {
            // Both modules are connected, and the admin check runs before the request is built. A
            // failure at this stage stops the method before anything is sent to Epic.
            connectPersonnelManagement2014Module();
            verifyAdminUser();
            connectPersonnelManagementModule();
            DeleteUser deleteRequest = new DeleteUser();
            deleteRequest.setUserID(id);
            deleteRequest.setUserIDType("External");
            if (log.isDebugEnabled()) {
                log.debug("Delete user request: " + deleteRequest);
            }
            DeleteUserResponse deleteResponse = deleteUser(deleteRequest);
            // A null response is treated as an invalid response, not as a successful delete.
            if (deleteResponse == null) {
                throw new InvalidResponseException("Empty response received from the Epic system.", null, null);
            } else {
                PersonnelManagementDeleteUserResponse response = deleteResponse.getDeleteUserResult();
                if (log.isDebugEnabled()) {
                    log.debug("Delete user response: " + response);
                }
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to delete the " + objectType + " '" + id + "'. " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to delete the " + objectType
                    + " '" + id + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting delete()...");
        }
        return result;
    }


	/**
	 * Deletes the Epic user with the given input parameters.
	 * @param deleteRequest Request of type DeleteUser which holds the input parameters required to locate the user on Epic.
	 * @return Response of type DeleteUserResponse containing the status of deletion.
	 */
	private DeleteUserResponse deleteUser(DeleteUser deleteRequest) {
		if (log.isDebugEnabled()) {
			log.debug("Entering deleteUser()...");
		}

		DeleteUserResponse deleteResponse = null;

		try {
			deleteResponse = this.stub2012.deleteUser(deleteRequest);
		} catch (RemoteException e) {
			if (e.getCause() instanceof UnknownHostException) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
						+ "b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
				throw ex;
			} else if (this.compareExceptionMessage(e, "timed out")) {
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the Epic system host is reachable"
						+ " and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			} else if (this.compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
					|| this.compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
				throw ex;
			} else {
				//This handles the case of URL resource part not provided in config url.
				if(this.compareExceptionMessage(e, "404")){
					String path = null;
					try {
						path = new URL(this.config.getString("xmlURL")).getPath();
					} catch (MalformedURLException malformedUrlException) {
						if (log.isWarnEnabled()) {
							log.warn("The URL '" + this.config.getString("xmlURL") + "' is malformed. " + e.getMessage());
						}
					}
					
					
					InvalidConfigurationException ex = new InvalidConfigurationException(e);
					ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
					ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in Epic URL is correct. "
							+ "The URL resource is '" + path + "' b) Ensure the scheme provided in Epic URL is correct. ");
					throw ex;
				}

				if (e.getMessage() != null && (e.getMessage() != null && (e.getMessage().contains("NO-USER-FOUND") || e.getMessage().contains("INVALID-RECORD-TYPE")))) {
					throw new ObjectNotFoundException("An object named '" + deleteRequest.getUserID() + "' was not found.", null, null);
				}

				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			}
		} catch (IPersonnelManagement2012_DeleteUser_ApplicationFault_FaultMessage e) {
			String faultMessage = getFaultMessage(stub2012);
			if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
				throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
						"Furnish appropriate permission to the Admin user on the deleteUser web service.", e);
			} else if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
				throw new ObjectNotFoundException("An object named '" + deleteRequest.getUserID() + "' was not found.", null, null);
			} else {
				throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, null , e);
			}
		} catch (IPersonnelManagement2012_DeleteUser_InternalFault_FaultMessage e) {
			//INTERNAL ERROR
			ConnectionFailedException ex = new ConnectionFailedException(e);
			ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2012));
			ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host." 
					+ "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting deleteUser()...");
		}

		return deleteResponse;
	}

	/**
	 * Unblocks the Epic account
	 * 
	 *  Update User
	 */
	@Override
	public Result unlock(String nativeIdentifier, Map<String, Object> options) {
		if (log.isDebugEnabled()) {
			log.debug("Entering unlock()...");
			log.debug("Unlock the account '" + nativeIdentifier + "'.");
		}

		Result result = new Result(Result.Status.Committed);

		try {
			this.connectPersonnelManagement2014Module();
			this.verifyAdminUser();

			String contactComment = "Epic login unblocked by BranoBex Identity Management.";

			/*Unlock by update user*/
			ViewUserE viewUserRequest = new ViewUserE();
			viewUserRequest.setUserID(nativeIdentifier);
			viewUserRequest.setUserIDType("External");

			PersonnelManagementViewUser2Response viewUserResponse = this.getViewUserResponse(nativeIdentifier);
			BlockStatus blockStatus = viewUserResponse.getBlockStatus();

			/*Unblock only blocked account*/
			if (blockStatus != null && blockStatus.getIsBlocked()) {
				
				/*Unblock based on lockReasonCode*/
				String lockReasonCode = this.otos(this.config.getAttribute("lockReasonCode"));
				if(Util.isNullOrEmpty(lockReasonCode))
				{
					if (log.isDebugEnabled()) {
						log.debug("Defaulting lock reason code to 10");
					}
					
					lockReasonCode = "10";
				}
				
				String blockReason = blockStatus.getReason();
				if(blockReason != null && this.blockReasonCodesMap != null && blockReason.trim().equals(this.blockReasonCodesMap.get(lockReasonCode)))
				{
					if (log.isDebugEnabled()) {
						log.debug("Account detected as locked. Executing unlock.");
					}
					
					UpdateUserE unlockUserRequest = new UpdateUserE();
					unlockUserRequest.setUserID(nativeIdentifier);
					unlockUserRequest.setUserIDType("External");
					BlockStatus status = new BlockStatus();
					status.setIsBlocked(false);
					unlockUserRequest.setBlockStatus(status);
					ArrayOfItem arrayOfItems=new ArrayOfItem();
					eldevan.connector.Epic.webservices.personnelmanagement2012.Item item=new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
					item.setMode("Replace");
					item.setName("BlockStatus");
					arrayOfItems.addItem(item);
					unlockUserRequest.setItems(arrayOfItems);
					processContactComment(unlockUserRequest, contactComment, options);
					UpdateUserResponseE res =updateUser(unlockUserRequest);
					if(res.getUpdateUserResult()!=null){
						result.setStatus(Result.Status.Committed);
					}
				}
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to unlock the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to unlock the account '" + nativeIdentifier + "'. "
					+ e.getMessage(), null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting unlock()...");
		}

		return result;
	}
	
	/**
	 * Locks the Epic account
	 */
	public Result lock(String nativeIdentifier,Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

		if (log.isDebugEnabled()) {
			log.debug("Entering lock");
		}
		this.connectPersonnelManagement2014Module();
		this.verifyAdminUser();
		Result result = new Result(Result.Status.Committed);
		
		try
		{
			UpdateUserE lockUsr = new UpdateUserE();
			lockUsr.setUserID(nativeIdentifier);
			lockUsr.setUserIDType("External");
			BlockStatus status = new BlockStatus();
			status.setIsBlocked(true);
			status.setComment("BranobexBlocked");
			lockUsr.setBlockStatus(status);
			ArrayOfItem item=new ArrayOfItem();
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item items=new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			items.setMode("Replace");
			items.setName("BlockStatus");
			item.addItem(items);
			lockUsr.setItems(item);
			
			if (log.isDebugEnabled()) {
				log.debug("Calling Update User For lock User");
			}
			
			UpdateUserResponseE res=stub2014.updateUser(lockUsr);
			PersonnelManagementUpdateUser2Response response= res.getUpdateUserResult();
			
			if(response.getMessages()!=null){
				String [] message=response.getMessages().getString();
				if(message.length>0){
					
					result.setStatus(Result.Status.Committed);
					if(log.isDebugEnabled()){
						log.debug("Locked User Successfully");
					}
				}
			}
			
			stub2014.cleanup();

		}catch (ObjectNotFoundException e) {
			if(log.isErrorEnabled()){
				log.error("User Not Found: ",e);
				}				
				throw e;
		} catch (IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage  e) {

			String faultMessage = getFaultMessage(stub2014);
			if(log.isErrorEnabled()){
				log.error("Lock User failed with Exception",e);
				}
			throw new ConnectorException("Lock User failed with Exception "+faultMessage,e);
		
		} catch (IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage  e) {
			
			String faultMessage = getFaultMessage(stub2014);
			
			if(log.isErrorEnabled()){
				log.error("Lock User failed with Exception",e);
				}
			throw new ConnectorException("Lock User failed with Exception "+faultMessage,e);
		
		} catch (Exception e)	{
			if(log.isErrorEnabled()){
				log.error("Caught Exception: ", e);
				}
			throw new ConnectorException(e.getMessage(), e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting lock");
		}
		return result;
	}

	/**
	 * Change the password of the Epic account.
	 *
	 *  Update User
	 */
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
		if (log.isDebugEnabled()) {
			log.debug("Entering setPassword()...");
			log.debug("Set password for the account '" + nativeIdentifier + "'.");
		}
		this.connectPersonnelManagement2014Module();
		this.verifyAdminUser();		
		String contactComment = "Password changed and Epic login unblocked by BranoBex Identity Management.";
		isSetPwd = true;
		Result result = new Result();
		if (options != null) {
			if (options.containsKey("preExpire") && options.get("preExpire").equals(true)) {
				result = setPassword(nativeIdentifier, newPassword);
				result.getStatus();
				if (Result.Status.Committed != null) {
					this.forcePasswordChange(nativeIdentifier);
					result.setStatus(Result.Status.Committed);
				} 
			} else {
				result = setPassword(nativeIdentifier, newPassword);
			}
			UpdateUserE upadteUserRequest = new UpdateUserE();
			upadteUserRequest.setUserID(nativeIdentifier);
			upadteUserRequest.setUserIDType("External");
			processContactComment(upadteUserRequest, contactComment, options);

			UpdateUserResponseE response = this.updateUser(upadteUserRequest);
			PersonnelManagementUpdateUser2Response updateResponse = response.getUpdateUserResult();
			if (updateResponse != null) {
				log.debug("The Epic account '" + nativeIdentifier + "' is updated successfully. Response: " + updateResponse);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting setPassword()...");
		}
		return result;
	}

	/**
	 * Reads the Epic account of the given user and checks whether its password must be changed.
	 */
	@Override
	public Map<String, Object> authenticate(String nativeIdentifier, String password) {

		if (log.isDebugEnabled()) {
			log.debug("Entering authenticate()...");
			log.debug("Authenticating the Epic user '" + nativeIdentifier + "'.");
		}

		Map<String, Object> accountObject = new HashMap<String, Object>();

		try {
			// Without native identifier, authentication cannot proceed.
			if (nativeIdentifier != null && password != null) {
				
				String configURL = this.config.getString("xmlURL");
				configURL = configURL + "/httplistener.ashx";

				accountObject = this.read(nativeIdentifier);

				if (accountObject != null && accountObject.size() > 0) {

					if (log.isDebugEnabled()) {
						log.debug("Retrieved attributes of authenticated user.");
					}

					if (accountObject.containsKey("IsPasswordChangeRequired")) {
						Boolean isPwdChangeReqd = (Boolean)accountObject.get("IsPasswordChangeRequired");
						if (isPwdChangeReqd) {
							if (log.isDebugEnabled()) {
								log.debug("FORCE CHANGE PASSWORD FLAG is true");
							}
							throw new ExpiredPasswordException("The password for the user '" + nativeIdentifier + "' has been expired.","The Epic user '" + nativeIdentifier+ "' must change password on next login",null);
						}
					}

				} else {
					throw new ObjectNotFoundException("The account '" + nativeIdentifier + "' was not found on the Epic system.", null, null);
				}
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("User authentication failed. " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			AuthenticationFailedException ex = new AuthenticationFailedException("User authentication failed for the Epic account: "
					+ nativeIdentifier + " . " + e.getMessage(), null, e);

			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting authenticate()...");
		}

		return accountObject;
	}

	/**
	 * Compute and return the date lying the given number of days after the Mumps epoch.
	 */
	private Calendar dateSinceMumpsEpoch(int dayDifference) {
		mumpsEpoch = Calendar.getInstance();
		mumpsEpoch.set(Calendar.DATE, 0);
		mumpsEpoch.set(Calendar.MONTH, 0);
		mumpsEpoch.set(Calendar.YEAR, 1841);
		mumpsEpoch.set(Calendar.HOUR, 0);
		mumpsEpoch.set(Calendar.MINUTE, 00);
		mumpsEpoch.set(Calendar.SECOND, 00);
		mumpsEpoch.set(Calendar.MILLISECOND, 0);

		mumpsEpoch.add(Calendar.DATE, dayDifference);
		return mumpsEpoch;
	}
	
	/**
	 * Prepare a stub for communicating with the PersonnelManagement
	 *  Service on Epic Server.
	 */
	private void connectPersonnelManagementModule()  {
		if (log.isDebugEnabled()) {
			log.debug("Entering connectPersonnelManagementModule()...");
		}
		
		String target = "";
		String soapVersion = this.config.getString("soapVersion");
		boolean engageWSSecurity = this.config.getBoolean("engageWSSecurity");
		
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			target = this.config.getString("xmlURL") +"/" + 
					"wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc";
		}else {
			if (log.isDebugEnabled()) {
				log.debug("Defaulting to SOAP 1.1");
			}
			target = this.config.getString("xmlURL") +"/" + 
					"wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic";
		}

		if (log.isDebugEnabled()) {
			log.debug("Creating configuration context and stub...");
		}
		ConfigurationContext configurationContext = this.getConfigurationContext();

		try {
			stub2012 = new PersonnelManagementStub(configurationContext, target);
			if (log.isDebugEnabled()) {
				log.debug("Engaging module addressing");
			}
			stub2012._getServiceClient().engageModule("addressing");
		} catch (AxisFault e) {
			throw new ConnectorException("Failed to connect to Personnel managemen 2012 service. " + e.getMessage(), null, e);
		}

		stub2012._getServiceClient().getOptions().setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
		
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			if (log.isErrorEnabled()){
				log.debug("soapVersion: 1.2 URL: " + target);
			}
			stub2012._getServiceClient().getOptions().setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
		} else if(null != soapVersion && soapVersion.trim().equals("1.1")) {
			if(log.isErrorEnabled()) {
				log.debug("soapVersion: 1.1 URL: " + target);
			}
		}
		
		if (engageWSSecurity) {
			engageWSSecurity(stub2012._getServiceClient(), "PersonnelManagement");
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting connectPersonnelManagementModule()...");
		}
	}
	
	/**
	 * Prepare a stub for communicating with the Common User
	 *  Service on Epic Server.
	 */
	private void connectCommonUser2011Module(){
		if (log.isDebugEnabled()) {
			log.debug("Entering connectCommonUser2011Module()...");
		}
		
		String target = "";
		String soapVersion = this.config.getString("soapVersion");
		boolean engageCommonWSSecurity = this.config.getBoolean("engageCommonWSSecurity");
		
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			target = this.config.getString("xmlURL") +"/" + 
					 "wcf/Epic.Common.GeneratedServices/User.svc";
		}else{
			if(log.isDebugEnabled()) {
				log.debug("Defaulting to SOAP 1.1");
			}
			
			target = this.config.getString("xmlURL") +"/" + 
					"wcf/Epic.Common.GeneratedServices/User.svc/basic";
		}

		if (log.isDebugEnabled()) {
			log.debug("Creating configuration context and stub...");
		}
		ConfigurationContext configurationContext = this.getConfigurationContext();

		try {
			stubUser2011 = new UserStub(configurationContext, target);
			if(log.isDebugEnabled()) {
				log.debug("Engaging module addressing");				
			}
			stubUser2011._getServiceClient().engageModule("addressing");
		} catch (AxisFault e) {
			throw new ConnectorException("Failed to connect to Personnel managemen 2012 service. " + e.getMessage(), null, e);
		}

		stubUser2011._getServiceClient().getOptions().setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			if (log.isErrorEnabled()){
				log.debug("soapVersion: 1.2 URL: " + target);
			}
			stubUser2011._getServiceClient().getOptions().setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
		} else if(null != soapVersion && soapVersion.trim().equals("1.1")) {
			if(log.isErrorEnabled()) {
				log.debug("soapVersion: 1.1 URL: " + target);
			}
		}
		
		if (engageCommonWSSecurity) {
			engageWSSecurity(stubUser2011._getServiceClient(), "CommonUser");
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting connectCommonUser2011Module()...");
		}
	}

    /**
     * Connects to the Personnel Management 2014 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2014Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2014Module()...");
        }
        // The stub is built only on the first call and reused afterwards. Configuration read here,
        // such as the URL, SOAP version and security flag, has no effect once the stub exists.
        if (stub2014 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                // Only a value of "1.2" after trimming selects the SOAP 1.2 endpoint ending in
                // "/2014". Null, empty or any other value selects the "basic_2014" endpoint and
                // SOAP 1.1. An xmlURL ending in "/" produces "//" before "wcf".
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2014";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2014";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2014 = new eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2014._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2014 service. "
                                    + e.getMessage(), null, e);
                }
                // SOAP 1.1 is always set first as the default. It is overwritten below only when
                // soapVersion is exactly "1.2" after trimming, matching the non-"basic_" URL
                // chosen above.
                this.stub2014
                        ._getServiceClient()
                        .getOptions()
                        .setSoapVersionURI(
                                "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2014
                            ._getServiceClient()
                            .getOptions()
                            .setSoapVersionURI(
                                    "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                // Rampart goes onto this stub's own ServiceClient after addressing and the SOAP
                // version are set. The "PersonnelManagement" type makes it use the authUserID and
                // authUserPassword attributes.
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2014._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2014Module()...");
        }
    }

    /**
     * Connects to the Personnel Management 2015 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2015Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2015Module()...");
        }
        // Same rules as the 2014 module: built once, "1.2" selects the "/2015" endpoint and
        // anything else selects "basic_2015" with SOAP 1.1.
        if (stub2015 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2015";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2015";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2015 = new eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2015._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2015 service. "
                                    + e.getMessage(), null, e);
                }
                this.stub2015
                        ._getServiceClient()
                        .getOptions()
                        .setSoapVersionURI(
                                "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2015
                            ._getServiceClient()
                            .getOptions()
                            .setSoapVersionURI(
                                    "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2015._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2015Module()...");
        }
    }

    /**
     * Connects to the Personnel Management 2016 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2016Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2016Module()...");
        }
        // Same rules as the 2014 module: built once, "1.2" selects the "/2016" endpoint and
        // anything else selects "basic_2016" with SOAP 1.1.
        if (stub2016 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2016";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2016";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2016 = new eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2016._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2016 service. "
                                    + e.getMessage(), null, e);
                }
                this.stub2016
                ._getServiceClient()
                .getOptions()
                .setSoapVersionURI(
                        "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2016
                    ._getServiceClient()
                    .getOptions()
                    .setSoapVersionURI(
                            "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2016._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2016Module()...");
        }
    }

    /**
     * Connects to the Personnel Management 2017 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2017Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2017Module()...");
        }
        // Same rules as the 2014 module: built once, "1.2" selects the "/2017" endpoint and
        // anything else selects "basic_2017" with SOAP 1.1.
        if (stub2017 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2017";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2017";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2017 = new eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2017._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2017 service. "
                            + e.getMessage(), null, e);
                }
                this.stub2017
                ._getServiceClient()
                .getOptions()
                .setSoapVersionURI(
                "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2017
                    ._getServiceClient()
                    .getOptions()
                    .setSoapVersionURI(
                    "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2017._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2017Module()...");
        }
    }

    /**
     * Adds a WS-Security header to the Service Request over the wire.
     *
     * @param wsUser
     *            the Web Service security user
     * @param wsPasswd
     *            the password for the Web Service security user
     */
    private void addWsSecurityHeader(String wsUser, String wsPasswd) {
        // The header is a wsse:Security element in the OASIS WS-Security 1.0 namespace, built by
        // hand for the Axis 1 core binding rather than through Rampart.
        QName headerName = new QName(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                "Security");
        SOAPHeaderElement header = new SOAPHeaderElement(headerName);
        // A null actor targets the header at the final receiver. mustUnderstand=true requires the
        // server to process the Security header or fault the request.
        header.setActor(null);
        header.setPrefix("wsse");
        header.setMustUnderstand(true);
        try {
            log.debug("Created Header");
            // The UsernameToken holds the user name and password as child element text.
            SOAPElement utElem = header.addChildElement("UsernameToken");
            SOAPElement userNameElem = utElem.addChildElement("Username");
            userNameElem.removeContents();
            userNameElem.setValue(wsUser);
            log.debug("Added user");
            SOAPElement passwordElem = utElem.addChildElement("Password");
            passwordElem.setValue(wsPasswd);
            log.debug("Added password, now attaching to core binding");
            // The header is set on the shared coreBinding, so every later core call carries it.
            // coreBinding must already be created, as it is in setCoreBinding.
            this.coreBinding.setHeader(header);
        } catch (SOAPException see) {
            throw new ConnectorException(
                    "Unable to attach WS-Security headers to core WSDL request. "
                            + see.getMessage(), null, see);
        }
    }

    /**
     * This method will add WS-Security over the wire.
     *
     * @param serviceClient the service client to engage WS-Security in.
     * @param webServiceType Web Service Type
     */
    private void engageWSSecurity(ServiceClient serviceClient, String webServiceType) {

        if (log.isDebugEnabled()) {
            log.debug("Entering engageWSSecurity()...");
        }

        StAXOMBuilder builder = null;
        if (log.isDebugEnabled()) {
            log.debug("loading Epic security policy");
        }
        URL epicPolicyURL = getClass().getClassLoader().getResource(
                "epic_security_policy.xml");

        // A null URL means the policy file is not on the classpath. That case falls to the else
        // branch and raises InvalidConfigurationException.
        if (epicPolicyURL != null) {

            String epicPolicyFilePath = null;
            try {
                // toURI decodes escapes such as %20 so the path can be opened as a plain file. A
                // resource packed inside a jar yields an opaque URI whose path is null, so the
                // policy file has to sit on disk on the classpath.
                epicPolicyFilePath = epicPolicyURL.toURI().getPath();
            } catch (URISyntaxException e) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("The file path for the Epic security file "
                        + "'epic_security_policy.xml is incorrect. "
                        + e.getMessage());
                ex.setPossibleSuggestion("Ensure the 'epic_security_policy.xml' file is present"
                        + " at classpath location.");
                throw ex;
            }

            try {
                builder = new StAXOMBuilder(epicPolicyFilePath);
            } catch (FileNotFoundException e) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("The Epic security file 'epic_security_policy.xml' is not "
                        + "present. " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the 'epic_security_policy.xml' file is "
                        + "present at classpath location. b) Ensure the 'epic_security_policy.xml' "
                        + "has read permission.");
                throw ex;
            } catch (XMLStreamException e) {
                throw new ConnectorException("Failed to enagage WS-Security. " + e.getMessage(),
                        null, e);
            }

            if (log.isDebugEnabled()) {
                log.debug("Building Epic security policy");
            }
            // The policy is built from the root element of the loaded file.
            Policy policy = PolicyEngine.getPolicy(builder.getDocumentElement());

            if (log.isDebugEnabled()) {
                log.debug("Building options");
            }
            Options options = serviceClient.getOptions();
            // Rampart reads its security policy from the "rampartPolicy" option property, so this
            // name must not change.
            options.setProperty("rampartPolicy", policy);

            // Only "PersonnelManagement" and "CommonUser" map to credentials. Any other type
            // leaves both the user name and the password null.
            options.setUserName(getWSSecurityUserName(webServiceType));
            options.setPassword(getWSSecurityPassword(webServiceType));

            if (log.isDebugEnabled()) {
                log.debug("Engaging Rampart");
            }
            try {
                serviceClient.engageModule("rampart");
            } catch (AxisFault e) {
                throw new ConnectorException("Failed to enagage WS-Security. " + e.getMessage(),
                        null, e);
            }
            if (log.isDebugEnabled()) {
                log.debug("Rampart engaged");
            }

        } else {
            InvalidConfigurationException ex = new InvalidConfigurationException();
            ex.setDetailedError("The Epic security file 'epic_security_policy.xml' is not present.");
            ex.setPossibleSuggestion("a) Ensure the 'epic_security_policy.xml' file is present at "
                    + "classpath location. b) Ensure the 'epic_security_policy.xml' has read "
                    + "permission.");
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting engageWSSecurity()...");
        }

    }

    /**
     * Gets the WSSecurity Username based on the WSDL Type.
     * @param webServiceType Web Service Type
     * @return wsSecurityUserName
     */
    private String getWSSecurityUserName(String webServiceType) {
        String wsSecurityUserName = null;

        // The type name match is exact and case-sensitive.
        if ("PersonnelManagement".equals(webServiceType)) {
            wsSecurityUserName = getRequiredString("authUserID");
        } else if ("CommonUser".equals(webServiceType)) {
            wsSecurityUserName =
                    getRequiredString("commonWSSecurityUserName");
        }

        return wsSecurityUserName;
    }

    /**
     * Gets the WSSecurity Password based on the WSDL Type.
     * @param webServiceType Web Service Type
     * @return wsSecurityUserPassword
     */
    @SensitiveTraceReturn
    private String getWSSecurityPassword(String webServiceType) {
        String wsSecurityUserPassword = null;

        if ("PersonnelManagement".equals(webServiceType)) {
            wsSecurityUserPassword =
                    getRequiredString("authUserPassword");
        } else if ("CommonUser".equals(webServiceType)) {
            wsSecurityUserPassword =
                    getRequiredString("commonWSSecurityPassword");
        }

        return wsSecurityUserPassword;
    }

    /**
     * Gets the configuration context.
     *
     * @return the configuration context
     */
    private ConfigurationContext getConfigurationContext() {
        if (log.isDebugEnabled()) {
            log.debug("Entering getConfigurationContex()...");
        }
        ConfigurationContext configurationContext = null;
        String axis2XMLFilePath = null;
        boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
        boolean logSOAPEnvelop = config.getBoolean("logSOAPEnvelop");

        // A custom axis2.xml is loaded only when WS-Security or SOAP envelope logging is on.
        // Otherwise axis2XMLFilePath stays null and the factory is called with null for both
        // arguments.
        if ((engageWSSecurity) || (logSOAPEnvelop)) {
            if (log.isDebugEnabled()) {
                log.debug("Finding custom axis2.xml");
            }
            URL axis2URL = getClass().getClassLoader().getResource(
                    "branobex_epic_connector_axis2.xml");

            try {
                // The null-path check covers a file found inside a jar, where the URI is opaque
                // and getPath returns null. Such a file is reported as not present, just like a
                // missing one.
                if (axis2URL != null && axis2URL.toURI().getPath() != null) {
                    axis2XMLFilePath = axis2URL.toURI().getPath();
                } else {
                    InvalidConfigurationException ex = new InvalidConfigurationException();
                    ex.setDetailedError("The configuration file 'branobex_epic_connector_axis2.xml' "
                            + "is not present. ");
                    ex.setPossibleSuggestion("a) Ensure the 'branobex_epic_connector_axis2.xml' "
                            + "file is present at classpath location. b) Ensure the "
                            + "'branobex_epic_connector_axis2.xml' file has read permission.");

                    throw ex;
                }
            } catch (URISyntaxException e) {

                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("The file path for "
                        + "'branobex_epic_connector_axis2.xml' is incorrect. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the 'branobex_epic_connector_axis2.xml' file "
                        + "is present at classpath location. ");
                throw ex;
            }
        }

        configurationContext = Axis2ConfigurationContextFactory
                .getConfigurationContext(null, axis2XMLFilePath);
        if (log.isDebugEnabled()) {
            log.debug("Exiting getConfigurationContext()...");
        }
        return configurationContext;
    }

    /**
     * @see eldevan.AbstractConnector#getSupportedObjectTypes()
     */
    @Override
    public List<String> getSupportedObjectTypes() {
        List<String> types = super.getSupportedObjectTypes();
        // The two types are appended to whatever list the superclass returns, "group" first and
        // then "account".
        types.add("group");
        types.add("account");
        return types;
    }


    /**
     * Helper method to init the core web service variables.
     * @param iniType Ini Type
     */
    private void initialiseCoreEPICVariables(String iniType) {

        if (log.isDebugEnabled()) {
            log.debug("Entering initialiseCoreEPICVariables()...");
        }

        // The core binding is created once and reused. The search criteria and credentials below
        // are reapplied on every call.
        if (this.coreBinding == null) {
            setCoreBinding();
        }

        // A new criteria object replaces the previous one on each call, so the INI type, search
        // string and page size always come from the current call and configuration.
        this.searchCriteria = new RecordSearchCriteriaType();
        this.searchCriteria.setINI(iniType);
        if (log.isDebugEnabled()) {
            log.debug("INI Type: " + iniType);
        }

        // Only active records are requested.
        this.searchCriteria.setRecordState(RecordStateEnumType.Active);
        this.searchCriteria.setSearchString(config.getString("searchString"));

        // siteName and password go onto the core binding on every call, after any WS-Security
        // header set in setCoreBinding.
        this.coreBinding.setUsername(config.getString("siteName"));
        this.coreBinding.setPassword(config.getString("password"));

        // Falls back to DEFAULT_PAGE_SIZE (500) when the pageSize attribute is not set.
        this.pageSize = this.getInt("pageSize",
                DEFAULT_PAGE_SIZE);

        if (log.isDebugEnabled()) {
            log.debug("Page Size: " + this.pageSize);
        }

        this.searchCriteria.setMaximumRecordsPerFetch(this.pageSize);

        this.getRecordsCallsThreshold = this.getInt(
                "getRecordsCallsThreshold",
                DEFAULT_RECORD_CALLS_THRESHOLD);

        // The threshold must be at least 1. This check runs after searchCriteria has already been
        // replaced, so a failure leaves the new criteria in place.
        if (this.getRecordsCallsThreshold <= 0) {
            throw new InvalidConfigurationException("Invalid value for the attribute "
                    + "'getRecordsCallsThreshold'.",
                    "The attribute 'getRecordsCallsThreshold' value must be greater than 0.", null);
        }

        if (log.isDebugEnabled()) {
            log.debug("getRecordsCallsThreshold: " + this.getRecordsCallsThreshold);
            log.debug("Exiting initialiseCoreEPICVariables()...");
        }

    }

    /**
     * Set the core binding
     */
    @SuppressWarnings("deprecation")
    private void setCoreBinding() {
        if (log.isDebugEnabled()) {
            log.error("Entering setCoreBinding()...");
        }
        URL url = null;
        // The core service uses Axis 1 (org.apache.axis), unlike the Axis2 personnel management
        // stubs.
        this.service = new org.apache.axis.client.Service();

        String configURL = config.getString("xmlURL");
        // A null xmlURL becomes "null/httplistener.ashx". That has no protocol, so it ends up as a
        // malformed-URL InvalidConfigurationException.
        configURL = configURL + "/httplistener.ashx";
        try {
            url = new URL(configURL);
        } catch (MalformedURLException e) {
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("The URL '" + config.getString("xmlURL")
                    + "' is malformed. " + e.getMessage());
            ex.setPossibleSuggestion("Ensure the Epic URL is correct as per URL Specification.");
            throw ex;
        }
        try {
            this.coreBinding = new CoreBindingStub(url, this.service);
            // The admin credentials go on from the first call (the categories the admin check reads).
            this.coreBinding.setUsername(config.getString("siteName"));
            this.coreBinding.setPassword(config.getString("password"));

            // Add WS-Security if required.
            if (config.getBoolean("engageCoreWSSecurity")) {
                this.addWsSecurityHeader(getRequiredString("coreWSSecurityUserName"),
                        getRequiredString("coreWSSecurityPassword"));
            }
        } catch (org.apache.axis.AxisFault e) {
            throw new ConnectorException("Cannot create core binding. " + e.getMessage(), null, e);
        }

        if (log.isDebugEnabled()) {
            log.error("Exiting setCoreBinding()...");
        }
    }

	/**
	 * Epic Category/In-basket Classification.
	 *
	 * @param user
	 *            user on whose behalf the categories are fetched
	 * @param classificationItem
	 *            item number of the classification
	 * @param searchStateType
	 *            search state of the previous fetch
	 * @return GetCategoriesResultType result of the getCategories call
	 */
	private GetCategoriesResultType getCategories(String user, String classificationItem,
			CategorySearchStateType searchStateType) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getCategories()...");
		}
		GetCategoriesResultType result = null;

		// Create search criteria for categories.
		CategorySearchCriteriaType searchCriteriaType = new CategorySearchCriteriaType();
		searchCriteriaType.setINI("EMP");
		searchCriteriaType.setItem(classificationItem);
		// pageSize bounds how many categories come back per fetch. Later pages come from the
		// passed search state.
		searchCriteriaType.setMaximumCategoriesPerFetch(pageSize);
		// The binding is created on first use and then reused.
		if (coreBinding == null) {
			setCoreBinding();
		}
		try {
			result = coreBinding.getCategories("default", searchCriteriaType, searchStateType, user);
		} catch (RemoteException e) {
			// The checks run in order and the first match wins. An unknown host is detected by
			// cause type before any message text is inspected. A timeout message that also
			// contains "404" is reported as a timeout.
			if (e.getCause() instanceof UnknownHostException) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
				throw ex;
			} else if (compareExceptionMessage(e, "timed out")) {// Timeout case
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			} else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") // Self signed certificate case
					|| compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) { // CA signed certificate but certificate is
																			// not trusted.
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
				throw ex;
			} else if (compareExceptionMessage(e, "404")) {// HTTP Protocol Code 404
				String url = null;
				try {
					// The path is only used in the suggestion text. If the URL is malformed, the
					// suggestion shows null and the same exception is still thrown.
					url = new URL(config.getString("xmlURL")).getPath();
				} catch (MalformedURLException e1) {
					log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
				}
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. The URL resource is "
								+ url
								+ " b) Ensure the scheme provided in Epic URL is correct. ");
				throw ex;
			} else {
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getCategories()...");
		}
		return result;
	}

	/**
	 * Check if the Epic system admin user is active, i.e. neither disabled nor
	 * locked.
	 */
	private void verifyAdminUser() {
		if (log.isDebugEnabled()) {
			log.debug("Entering verifyAdminUser()...");
		}

		String userId = config.getString("siteName");
		if (log.isDebugEnabled()) {
			log.debug("Check the status of the account '" + userId + "'.");
		}

		// The admin ID is read from the siteName setting and must be non-empty before any remote
		// call is made.
		if (Util.isNullOrEmpty(userId)) {
			throw new InvalidConfigurationException("Epic system admin is required.", null, null);
		}

		PersonnelManagementViewUser2Response response = getViewUserResponse(userId);
		// Auth success
		isAuthenticate = true;
		Map<String, Object> acct = new HashMap<String, Object>();
		setAccountStatus(response, acct);
		// A missing or null status counts as active, so only an explicit true rejects the admin
		// user.
		if (acct.containsKey("*disabled*") && acct.get("*disabled*") != null) {
			Boolean disabled = (Boolean) acct.get("*disabled*");
			if (disabled) {
				if (log.isDebugEnabled()) {
					log.debug("Acccount is disabled of User:" + userId);
				}
				throw new InvalidConfigurationException("Epic system admin user is in disabled state.",
						"Ensure the Epic system admin user is active or try a different user.", null);
			}
		}

		if (acct.containsKey("*locked*") && acct.get("*locked*") != null) {
			Boolean isLocked = (Boolean) acct.get("*locked*");
			if (isLocked) {
				if (log.isDebugEnabled()) {
					log.debug("Acccount is locked of User:" + userId);
				}
				throw new InvalidConfigurationException("Epic system admin user is locked out.",
						"Ensure the Epic system admin user is active or try a different user.", null);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exit from  verifyAdminUser: " + userId);
		}
	}

	/**
	 * This method returns the view user response.
	 * 
	 * @param userID
	 *            user id
	 * @return PersonnelManagementViewUser2Response
	 */
	private PersonnelManagementViewUser2Response getViewUserResponse(String userID) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getViewUserResponse()...");
		}

		ViewUserE viewUserRsp = new ViewUserE();
		viewUserRsp.setUserID(userID);
		// The ID is looked up as an external ID.
		viewUserRsp.setUserIDType("External");
		ViewUserResponseE response = null;
		try {
			response = stub2014.viewUser(viewUserRsp);
		} catch (RemoteException e) {
			if (e.getCause() instanceof UnknownHostException) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
				throw ex;
			} else if (compareExceptionMessage(e, "timed out")) {// Timeout case
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			} else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") // Self signed certificate case
					|| compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) { // CA signed certificate but certificate is
																			// not trusted.
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
				throw ex;
			} else if (compareExceptionMessage(e, "404")) {// HTTP Protocol Code 404
				String url = null;
				try {
					url = new URL(config.getString("xmlURL")).getPath();
				} catch (MalformedURLException e1) {
					log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
				}
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
				ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. The URL resource is '"
						+ url
						+ "'. b) Ensure the scheme provided in Epic URL is correct. ");
				throw ex;
			} else {
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			}
		} catch (IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage e) {
			// The fault text is read from the stub after the fault. LICENSE-NOT-FOUND maps to a
			// permission error, and the two not-found codes map to a missing object. Any other
			// text, or none, becomes a generic ConnectorException.
			String faultMessage = getFaultMessage(stub2014);
			if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
				throw new InsufficientPermissionException(
						"Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
						"Furnish appropriate permission to the user on ViewUser web service. ", e);
			} else if (faultMessage != null
					&& (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
				// isAuthenticate is only true after the admin check in verifyAdminUser has
				// returned once. Before that, a missing user means the configured admin is wrong
				// and is reported as configuration. Afterwards it means an ordinary object is
				// absent. The flag stays true for every later lookup.
				if (isAuthenticate) {
					throw new ObjectNotFoundException("An object named '" + userID + "' was not found.", null, null);
				} else {
					throw new InvalidConfigurationException("Epic system admin user not found.",
							"Provide correct Epic admin credentials.", e);
				}
			}
			throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, e);
		} catch (IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage e) {
			ConnectionFailedException ex = new ConnectionFailedException(e);
			ex.setDetailedError(
					"Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2014));
			ex.setPossibleSuggestion(
					"a) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. b) Ensure the 'Interconnect Service' on Epic system is up and running. ");
			throw ex;
		}

		PersonnelManagementViewUser2Response result = response.getViewUserResult();
		if (log.isDebugEnabled()) {
			log.debug("Exiting getViewUserResponse()...");
		}
		return result;
	}


	/**
	 * Returns a map of objects to cache key.
	 * 
	 * @return Map of Objects to key.
	 */
	public Map<String, Map<String, Object>> getObjectsMap() {
		if (log.isDebugEnabled()) {
			log.debug("Entering getObjectsMap()...");
		}
		int recordCount = 0;
		isStubCleanUpRequired = true;
		ResultRecordType[] records = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		// coreBinding must already be set before this method runs. Unlike getCategories, it is not
		// created here.
		String user = coreBinding.getUsername();

		// Clear all previous records if already present.
		recordsMap.clear();

		if ("Department".equals(objectType)) {
			if (log.isDebugEnabled()) {
				log.debug("Fetching departements.");
			}
			records = getBindingContext(user);
			for (ResultRecordType rec : records) {
				attrMap = getDepartmentAttributeMap(rec);
				if (attrMap != null) {
					// Departments are keyed by ExternalID, so a later duplicate replaces an
					// earlier one.
					recordsMap.put((String) attrMap.get("ExternalID"), attrMap);
				}
			}
			return recordsMap;
		} else if ("InBasketClassification".equals(objectType)) {
			if (log.isDebugEnabled()) {
				log.debug("Fetching InBasketClassification.");
			}
			GetCategoriesResultType categories = getCategories(user, "450", searchStateType);
			// The returned search state is kept, so the next call continues from where this fetch
			// stopped instead of restarting.
			searchStateType = categories.getSearchStateContext();
			CategoryType catTypeArray[] = categories.getCategories();
			for (CategoryType catType : catTypeArray) {
				Map<String, Object> inBasketClassificationMap = new HashMap<String, Object>();
				inBasketClassificationMap.put("Number", catType.getNumber());
				inBasketClassificationMap.put("Title", catType.getTitle());
				inBasketClassificationMap.put("Abbreviation", catType.getAbbreviation());
				// Categories are keyed by Number, so duplicates overwrite.
				recordsMap.put(catType.getNumber(), inBasketClassificationMap);
			}
			return recordsMap;
		} else {
			records = getBindingContext(user);

			if (log.isDebugEnabled()) {
				log.debug("Total record received from getRecords call: " + records.length);
			}
			String searchAccountsPatternString = config.getString("searchAccountsPatternString");

			Pattern searchPattern = null;
			Matcher matcher = null;
			// Run the pattern only if searchAccountsPatternString is configured
			if (null != searchAccountsPatternString) {
				// The pattern is compiled once per call and applies only to accounts.
				searchPattern = Pattern.compile(searchAccountsPatternString);
			}

			for (ResultRecordType rec : records) {
				recordCount++;
				try {
					String userID = rec.getID();
					if (log.isDebugEnabled()) {
						log.debug("Record count: " + recordCount + " , UserId '" + userID + "'.");
					}
					/*
					 * As we are not getting all the details in 'getRecords()' method, fetch the complete
					 * details using 'viewUser()' method.
					 */
					attrMap = read(userID);
					if ("account".equals(objectType)) {
						// Skip the inactive accounts if we have filter mentioned.
						if (config.getBoolean("isActive") && otob(attrMap.get("*disabled*"))) {
							if (log.isDebugEnabled()) {
								log.debug("Skipping inactive account '" + userID + "'.");
							}
						} else {
							// Filter specific accounts
							if (null != searchPattern && null != userID) {
								// find() accepts a match anywhere in the trimmed ID. For example,
								// pattern "EMP" keeps " XEMP1 ". Anchor the pattern with ^ and $
								// to require a whole-ID match.
								matcher = searchPattern.matcher(userID.trim());
								if (!matcher.find()) {
									if (log.isDebugEnabled()) {
										log.debug("Skipping Account '" + userID + "'. Does not match pattern: "
												+ searchAccountsPatternString);
									}
									continue;
								}
							}
							// If UserID is not fetched from contextual filter then
							// add the current userID as UserID.
							if (null == attrMap.get("UserID") && null != userID) {
								attrMap.put("UserID", userID.trim());
							}
							// The key is the untrimmed record ID, while pattern matching and the
							// default UserID use the trimmed form.
							recordsMap.put(userID, attrMap);
						}
					} else if ("group".equals(objectType)) {
						processLinkedTemplateIds(attrMap, recordsMap);
					} else if ("linkedSubTemplate".equals(objectType)) {
						processLinkedSubTemplateIds(attrMap, recordsMap);
					}
				} catch (ConnectorException e) {
					// The reason for Remote exception could be Timeout. So, abort the iteration.
					if (e.getCause() instanceof RemoteException || e.getCause() instanceof IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage) {
						throw e;
					}
					if (log.isWarnEnabled()) {
						log.warn("Failed to retrieve the account details for the user: " + rec.getID() + " , Output: "
								+ e.getMessage(), e);
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getObjectsMap()...");
		}
		return recordsMap;
	}

	/**
	 * Returns null when the record has no ExternalID, and the caller skips such records.
	 */
	private Map<String, Object> getDepartmentAttributeMap(ResultRecordType rec) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getDepartmentAttributeMap()...");
		}
		Map<String, Object> acct = null;

		if (rec.getExternalID() != null) {
			acct = new HashMap<String, Object>();
			acct.put("ExternalID", rec.getExternalID());
			acct.put("Name", rec.getName());
			ResultRecordFieldType additionalFields[] = rec.getAdditionalFields();
			// Schema attributes are matched to field titles ignoring case, and the value is stored
			// under the schema's own spelling. If two fields share a title, the later one wins.
			if (additionalFields != null && additionalFields.length >= 1) {
				List<Schema.Attribute> schemaAttributes = config.getSchema("Department")
						.getAttributes();
				for (Schema.Attribute attr : schemaAttributes) {
					String attrName = attr.getName();
					for (ResultRecordFieldType field : additionalFields) {
						if (attrName.equalsIgnoreCase(field.getTitle())) {
							acct.put(attrName, field.getValue());
						}
					}
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Exiting getDepartmentAttributeMap()...");
			}
			return null;
		}

		return acct;
	}

	/**
	 * This method processes the linked template ids from the given attribute map
	 * and adds the linked template ids and names to the records map.
	 *
	 * @param attrMap
	 * @param recordsMap
	 */
	private void processLinkedTemplateIds(Map<String, Object> attrMap, Map<String, Map<String, Object>> recordsMap) {
		if (log.isDebugEnabled()) {
			log.debug("Entering processLinkedTemplateIds()...");
		}
		// The list must be an ArrayList and the name map a HashMap, or the cast throws. When the
		// list is non-empty, the name map must be present.
		List<String> linkedTemplateIDList = (ArrayList<String>) attrMap.get("LinkedTemplateID");
		Map<String, Object> group = null;
		// Create a map for each linked template id not yet recorded.
		if (linkedTemplateIDList != null && linkedTemplateIDList.size() > 0) {
			Iterator<String> iterator = linkedTemplateIDList.iterator();
			Map<String, String> linkedTemplateIDNameMap = (HashMap<String, String>) attrMap.get("LinkedTemplateIDNameMap");
			if (log.isDebugEnabled()) {
				log.debug("Processing Group Aggregation for 'linkedSubTemplate'.");
			}
			while (iterator.hasNext()) {
				String linkedTemplateID = iterator.next();
				// IDs already recorded by an earlier account are skipped, so each template appears
				// once and the first occurrence wins. Null and blank IDs are dropped.
				if (!recordsMap.containsKey(linkedTemplateID) && linkedTemplateID != null
						&& !linkedTemplateID.trim().isEmpty()) {
					group = new HashMap<String, Object>();
					group.put("LinkedTemplateID", linkedTemplateID);
					// The name is null when the ID has no entry in the name map.
					group.put("LinkedTemplateName", linkedTemplateIDNameMap.get(linkedTemplateID));
					if (log.isDebugEnabled()) {
						log.debug("LinkTemplateID '" + linkedTemplateID + "' , LinkTemplateName '"
								+ linkedTemplateIDNameMap.get(linkedTemplateID) + "'.");
					}
					recordsMap.put(linkedTemplateID, group);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting processLinkedTemplateIds()...");
		}
	}

	/**
	 * Processes the linked sub-template IDs from the given attribute map and adds the
	 * linked sub-template IDs and names to the record map.
	 * 
	 * @param attrMap A map containing the attributes of a record.
	 * @param recordsMap A map containing the records to be processed.
	 */
	private void processLinkedSubTemplateIds(Map<String, Object> attrMap, Map<String, Map<String, Object>> recordsMap) {
		if (log.isDebugEnabled()) {
			log.debug("Entering processLinkedSubTemplateIds()...");
		}
		List<String> linkedSubTemplateIDList = (ArrayList<String>) attrMap.get("LinkedSubtemplateIDs");
		Map<String, Object> group = null;
		// Create a map for each linked sub-template id not yet recorded.
		if (linkedSubTemplateIDList != null && linkedSubTemplateIDList.size() > 0) {
			Map<String, String> linkedSubTemplateIDNameMap = (HashMap<String, String>) attrMap
					.get("LinkedSubTemplateIDNameMap");
			if (log.isDebugEnabled()) {
				log.debug("Processing Group Aggregation for 'linkedSubTemplate'.");
			}
			// The same rules apply as for linked templates: the first occurrence wins, and null or
			// blank IDs are skipped.
			for (String linkedSubTemplateID : linkedSubTemplateIDList) {
				if (!recordsMap.containsKey(linkedSubTemplateID) && linkedSubTemplateID != null
						&& !linkedSubTemplateID.trim().isEmpty()) {
					group = new HashMap<String, Object>();
					// The ID is stored under the same key the list was read from. The name is
					// stored under a differently cased key.
					group.put("LinkedSubtemplateIDs", linkedSubTemplateID);
					group.put("LinkedSubTemplateName", linkedSubTemplateIDNameMap.get(linkedSubTemplateID));
					if (log.isDebugEnabled()) {
						log.debug("LinkedSubTemplateID '" + linkedSubTemplateID + "' , LinkedSubTemplateName '"
								+ linkedSubTemplateIDNameMap.get(linkedSubTemplateID) + "'.");
					}
					recordsMap.put(linkedSubTemplateID, group);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting processLinkedSubTemplateIds()...");
		}
	}

	/**
	 * Return the records using contextual fetching by calling GetRecords.
	 * 
	 * @param user
	 * @return the records of the fetched page
	 */
	private ResultRecordType[] getBindingContext(String user) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getBindingContext()...");
		}
		// The empty arrays keep the return value non-null on every path that doesn't throw.
		ResultRecordType[] records = new ResultRecordType[0];
		// Create result container with no records.
		ResultRecordType[] recordArray = new ResultRecordType[0];

		// Each call fetches exactly one page and advances searchStateContext. With a threshold of
		// 5, calls one to five fetch and the sixth throws instead of fetching.
		if (getRecordsCallsNum < getRecordsCallsThreshold) {
			result = getEMPRecords("default", searchCriteria, searchStateContext, user);
			if (result != null) {
				// The counter and the search state only advance on a non-null result. A null
				// result throws without consuming a page.
				getRecordsCallsNum++;
				searchStateContext = result.getSearchStateContext();
				records = result.getResultRecords();
				if (log.isDebugEnabled()) {
					log.debug(records.length + " records received in the page " + getRecordsCallsNum + ".");
					log.debug("Record list: " + records);
				}
				// Page-level filtering applies only to accounts, and only when isActive is set.
				if ("account".equals(objectType) && config.getBoolean("isActive")) {
					recordArray = filterInactiveRecords(records);
				} else {
					recordArray = records;
				}
			} else {
				throw new InvalidResponseException("Empty response received from Epic system.", null, null);
			}
		} else {
			throw new InvalidConfigurationException(
					"Crossed the 'getRecordsCallsThreshold' limit. Total GetRecords count: " + getRecordsCallsNum,
					"Tune the application configuration attribute 'getRecordsCallsThreshold' with correct value.",
					null);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getBindingContext()...");
		}
		return recordArray;
	}

    /**
     * Retrieves the Epic Core Record based on the arguments passed.
     *
     * @param defaultStr
     * @param searchCriteria
     * @param searchStateContext
     * @param user
     */
    private GetRecordsResultType getEMPRecords(String defaultStr, RecordSearchCriteriaType searchCriteria, RecordSearchStateType searchStateContext, String user) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getEMPRecords()...");
        }
        GetRecordsResultType result = null;
        try {
            result = coreBinding.getRecords("default", searchCriteria, searchStateContext, user);
        } catch (RemoteException e) {
            // The cause is checked before message text, so an unknown host is reported as a
            // configuration error even if its message also matches a later pattern.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
                throw ex;
            }
            // Messages are matched in this order: timeout, then SSL, then 404. A message matching
            // several patterns gets the first category. Anything unmatched becomes a connection
            // failure.
            if (this.compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            } else if (this.compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") || this.compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (this.compareExceptionMessage(e, "404")) {
                String url = null;
                try {
                    // If the URL is malformed, url stays null and the suggestion shows "null" as
                    // the resource.
                    url = new URL(config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. "
                        + "The URL resource is " + url + " b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting getEMPRecords()...");
        }
        return result;
    }

    /**
     * Filters the records based on Status.
     *
     * @param records
     */
    private ResultRecordType[] filterInactiveRecords(ResultRecordType[] records) {
        if (log.isDebugEnabled()) {
            log.debug("Entering filterInactiveRecords()...");
        }
        // The array is sized for the worst case, where every record is active, and trimmed to the
        // real count on return.
        ResultRecordType[] activeRecordList = new ResultRecordType[records.length]; // Temp list to hold the active records list.
        int i = 0; // Index used to traverse the 'activeRecordList' list, that stores the records with Active Status.
        for (ResultRecordType record : records) {
            for (ResultRecordFieldType field : record.getAdditionalFields()) {
                // The title is matched case-insensitively but the value check is case-sensitive. A
                // record with no Status field, or a null status, is dropped.
                if (field.getTitle().equalsIgnoreCase("Status")) {
                    if ((field.getValue() != null) && (!field.getValue().contains("Inactive"))) {
                        // If the status field of the account has a value that does not contain 'Inactive', then the account is added to the active records list
                        activeRecordList[i++] = record;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Skipping inactive account '" + record.getID() + "'.");
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting filterInactiveRecords()...");
        }
        // This trims to the number kept. For example, 5 records with 3 active yields an array of
        // length 3.
        return Arrays.copyOf(activeRecordList, i);
    }

    /**
     * Function to process all the operations for LinkedTemplateConfig and Create
     * LinkedTemplateConfig
     *
     * @param lstLinkedTemplates
     * @param lstLinkedTemplateConfigItems
     * @param userMap
     * @param defaultTemplate
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private LinkedTemplatesConfig prepareLinkedTemplateConfig(List<Item> lstLinkedTemplates, List<Item> lstLinkedTemplateConfigItems, Map<String, Object> userMap,
                                                              String defaultTemplate) {
        if (log.isDebugEnabled()) {
            log.debug("Entering prepareLinkedTemplateConfig()...");
        }
        // The final map must be built first, because a Set with no default removes
        // DefaultLinkedTemplateID from userMap. That keeps the fallback below from restoring the
        // account's old default.
        LinkedHashMap<String, Map<String, Object>> finalMap = prepareFinalLinkedTemplateMap(lstLinkedTemplates, lstLinkedTemplateConfigItems, userMap, defaultTemplate);

        ArrayOfAvailableTemplateSetup templateSetupArray = new ArrayOfAvailableTemplateSetup();
        if (!Util.isEmpty(finalMap)) {
            for (String key : finalMap.keySet()) {
                Map<String, Object> configMap = finalMap.get(key);
                AvailableTemplateSetup templateSetup = new AvailableTemplateSetup();
                templateSetup.setLinkedTemplateID(getIDType(key));
                // configMap is null for a template added without existing or supplied config, so
                // only the ID is sent.
                if (configMap != null) {
                    templateSetup.setEndDate((String) configMap.get("EndDate"));
                    templateSetup.setStartDate((String) configMap.get("StartDate"));

                    if (configMap.get("LoginTypes") != null) {
                        List<String> loginTypesList = new ArrayList<String>();
                        // LoginTypes holds a String for one value and a List for several. Other
                        // types yield an empty login type list.
                        if (configMap.get("LoginTypes") instanceof String) {
                            loginTypesList.add((String) configMap.get("LoginTypes"));
                        } else if (configMap.get("LoginTypes") instanceof List) {
                            loginTypesList.addAll((List) configMap.get("LoginTypes"));
                        }
                        templateSetup.setLoginTypes(convertListToArrayOfString(loginTypesList));
                    }
                }
                templateSetupArray.addAvailableTemplateSetup(templateSetup);
            }
        }
        // If the caller gave no default, the account's current default is kept, unless a Set
        // removed it earlier.
        if (defaultTemplate == null && userMap != null) {
            String curDefaultTemplate = (String) userMap.get("DefaultLinkedTemplateID");
            if (curDefaultTemplate != null) {
                defaultTemplate = curDefaultTemplate;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(" defaultTemplate : " + defaultTemplate);
        }


        // If multiple LinkedTemplates exist, but DefaultTemplate is not provided by the user,
        // the first template is set as default template explicitly.
        if (defaultTemplate == null && finalMap.size() > 1) {
            // A LinkedHashMap keeps insertion order, so "first" means the first template put into
            // the final map. This only happens with more than one template; with exactly one, the
            // default stays null.
            Map.Entry<String, Map<String, Object>> entry = finalMap.entrySet().iterator().next();
            defaultTemplate = entry.getKey();
            if (log.isDebugEnabled()) {
                log.debug("No defaultLinkedTemplate received with multiple LinkedTemplates. Setting " + defaultTemplate + " as default.");
            }
        }
        // When no templates remain, any default is cleared, including one given by the caller, so
        // the request never names a default outside the list.
        if (finalMap.size() == 0 && userMap != null && userMap.get("DefaultLinkedTemplateID") != null) {
            defaultTemplate = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Setting Default Template as : " + defaultTemplate);
        }

        LinkedTemplatesConfig linkedTemplateConfig = new LinkedTemplatesConfig();
        linkedTemplateConfig.setAvailableLinkableTemplates(templateSetupArray);
        IDType idtype = new IDType();
        // The ID may be null here. Like sublinked templates, it is sent with type "External".
        idtype.setID(defaultTemplate);
        idtype.setType("External");
        linkedTemplateConfig.setDefaultTemplateID(idtype);
        if (log.isDebugEnabled()) {
            log.debug("Exiting prepareLinkedTemplateConfig()..");
        }
        return linkedTemplateConfig;
    }

    /**
     * This method prepares the final map from the values from Existing
     * LinkedTemplates and remove/add operation values
     *
     * @param lstLinkedTemplates
     * @param lstLinkedTemplateConfigItems
     * @param userMap
     * @param defaultTemplate
     */
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    private LinkedHashMap<String, Map<String, Object>> prepareFinalLinkedTemplateMap(List<Item> lstLinkedTemplates, List<Item> lstLinkedTemplateConfigItems,
                                                                                     Map<String, Object> userMap, String defaultTemplate) {
        LinkedHashMap<String, Map<String, Object>> finalMap = new LinkedHashMap<String, Map<String, Object>>();
        // This starts from a copy, so Add and Remove act on the account's current templates
        // without changing the shared existing-config map.
        finalMap.putAll(existingLinkedTemplateConfigMap);

        // This flag is shared by both loops below, so only the first Set item in either list
        // clears the map. A later Set on config items adds to templates already set rather than
        // wiping them.
        boolean isSet = false;
        for (Item item : lstLinkedTemplates) {
            switch (item.getOperation()) {
                case Remove:
                    if (item.getValue() instanceof String) {
                        finalMap.remove((String) item.getValue());
                    } else if (item.getValue() instanceof List) {
                        for (String template : (List<String>) item.getValue()) {
                            finalMap.remove(template);
                        }
                    }
                    break;
                case Add:
                    if (item.getValue() instanceof String) {
                        // Re-adding a template keeps its existing config. A new template maps to
                        // null, which produces a setup with only an ID.
                        finalMap.put((String) item.getValue(), existingLinkedTemplateConfigMap.get((String) item.getValue()));
                    } else if (item.getValue() instanceof List) {
                        for (String template : (List<String>) item.getValue()) {
                            finalMap.put(template, existingLinkedTemplateConfigMap.get(template));
                        }
                    }
                    break;
                case Set:
                    if (!isSet) {
                        isSet = true;
                        finalMap.clear();
                        // A Set with no explicit default drops the account's old default, since it
                        // may not be among the new templates.
                        if (defaultTemplate == null && userMap != null) {
                            userMap.remove("DefaultLinkedTemplateID");
                        }
                    }
                    if (item.getValue() instanceof String) {
                        finalMap.put((String) item.getValue(), existingLinkedTemplateConfigMap.get((String) item.getValue()));
                    } else if (item.getValue() instanceof List) {
                        for (String template : (List<String>) item.getValue()) {
                            finalMap.put(template, existingLinkedTemplateConfigMap.get(template));
                        }
                    }
                    break;
            }
        }
        // Linked Template Config Items attribute
        for (Item item : lstLinkedTemplateConfigItems) {
            switch (item.getOperation()) {
                case Remove:
                    List<String> removeList = new ArrayList<String>();
                    if (item.getValue() instanceof String) {
                        removeList.add((String) item.getValue());
                    } else if (item.getValue() instanceof List) {
                        removeList.addAll((List<String>) item.getValue());
                    }
                    for (String removeConfig : removeList) {
                        if (Util.isNotNullOrEmpty(removeConfig)) {
                            // Only the ID before the first '#' is used, so removing a config item
                            // drops the whole template from the map, not just its settings.
                            String[] removeTemplate = removeConfig.split("#");
                            finalMap.remove(removeTemplate[0]);
                        }
                    }
                    break;
                case Add:
                    parseLinkedTemplateConfigValue(item.getValue(), finalMap);
                    break;
                case Set:
                    if (!isSet) {
                        isSet = true;
                        finalMap.clear();
                    }
                    // Each config Set with no default given drops the account's default. Unlike
                    // the template loop, this requires userMap to be non-null.
                    if (defaultTemplate == null) {
                        userMap.remove("DefaultLinkedTemplateID");
                    }
                    parseLinkedTemplateConfigValue(item.getValue(), finalMap);
                    break;
            }
        }
        return finalMap;
    }

    /**
     * This method parses the value for LinkedTemplateConfig
     */
    @SuppressWarnings("unchecked")
    private void parseLinkedTemplateConfigValue(Object value, Map<String, Map<String, Object>> finlMap) {
        List<String> linkedTemplateConfigList = new ArrayList<String>();

        if (value instanceof String) {
            // Adding value to linkedTemplateConfigList
            linkedTemplateConfigList.add((String) value);
        } else if (value instanceof List) {
            // Adding each value to linkedTemplateConfigList
            linkedTemplateConfigList.addAll((List<String>) value);
        }


        for (String valueAsString : linkedTemplateConfigList) {
            if (Util.isNotNullOrEmpty(valueAsString)) {
                // The expected format is "ID#StartDate#EndDate#LoginTypes". The -1 limit keeps
                // trailing empty fields, so "T1###" yields four parts and is accepted. Without it,
                // that value would yield one part and be skipped.
                String[] linkedTemplateConfigArray = valueAsString.trim().split("#", -1);
                // Exactly four fields are required; any other count is logged and skipped. Empty
                // fields are left out of the config map.
                if (linkedTemplateConfigArray != null && linkedTemplateConfigArray.length == 4) {
                    Map<String, Object> linkedTemplateConfigMap = new HashMap<String, Object>();
                    String startDate = linkedTemplateConfigArray[1];
                    if (Util.isNotNullOrEmpty(startDate)) {
                        prepareLinkedTemplatePropertyValue("StartDate", startDate.trim(), linkedTemplateConfigMap, linkedTemplateConfigArray[0].trim());
                    }

                    String endDate = linkedTemplateConfigArray[2];
                    if (Util.isNotNullOrEmpty(endDate)) {
                        prepareLinkedTemplatePropertyValue("EndDate", endDate.trim(), linkedTemplateConfigMap, linkedTemplateConfigArray[0].trim());
                    }

                    String loginTypes = linkedTemplateConfigArray[3];
                    if (Util.isNotNullOrEmpty(loginTypes)) {
                        Object loginTypesObject = null;
                        // A single login type stays a String and several become a List. Both forms
                        // are accepted at the LoginTypes check. For example, "A,B" becomes [A, B].
                        // The elements are not trimmed.
                        String[] loginTypesArray = loginTypes.split(",");
                        if (loginTypesArray.length == 1) {
                            loginTypesObject = loginTypes;
                        } else {
                            loginTypesObject = Arrays.asList(loginTypesArray);
                        }
                        prepareLinkedTemplatePropertyValue("LoginTypes", loginTypesObject, linkedTemplateConfigMap, linkedTemplateConfigArray[0].trim());
                    }
                    // An ID of "*" applies the parsed settings to every template in the map that
                    // is not in the existing config, which means newly added ones only. All of
                    // them share one map instance.
                    if ("*".equals(linkedTemplateConfigArray[0].trim())) {
                        for (Map.Entry<String, Map<String, Object>> entry : finlMap.entrySet()) {
                            if (!existingLinkedTemplateConfigMap.keySet().contains(entry.getKey())) {
                                entry.setValue(linkedTemplateConfigMap);
                            }
                        }
                    } else {
                        // This replaces any earlier config for the ID as a whole, so empty fields
                        // are dropped, not kept. For example, "T1#*##" keeps only the existing
                        // StartDate and loses EndDate and LoginTypes. Use "*" in a field to keep
                        // its existing value.
                        finlMap.put(linkedTemplateConfigArray[0].trim(), linkedTemplateConfigMap);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("Skiping LinkedTemplateConfig due to Invalid format of LinkedTemplateConfig " + valueAsString);
                    }
                }
            }
        }
    }

    /**
     * Puts the user provided value into the config map, or the existing value
     * when the user provided value is '*'
     *
     * @param attrName
     * @param AttrValue
     * @param linkedTemplateConfigMap
     * @param linkedTemplateID
     */
    @SuppressWarnings("unchecked")
    private void prepareLinkedTemplatePropertyValue(String attrName, Object AttrValue, Map<String, Object> linkedTemplateConfigMap, String linkedTemplateID) {
        // A value of "*" keeps this template's existing value. If the template has none, the field
        // is left unset. A List value never equals "*".
        if (AttrValue.equals("*")) {
            Map<String, Object> existingValue = existingLinkedTemplateConfigMap.get(linkedTemplateID);
            if (existingValue != null && existingValue.get(attrName) != null) {
                linkedTemplateConfigMap.put(attrName, existingValue.get(attrName));
            }
        } else {
            linkedTemplateConfigMap.put(attrName, AttrValue);
        }
    }

    /**
     * Processes and form a complete final arraylist of UserRoles after
     * performing add, Set & Remove operations on old list
     * from existing user account
     *
     * @param lstUserRoles
     * @param userMap
     */
    @SuppressWarnings("unchecked")
    private ArrayOfIndexedRecordIn processUserRoles(List<Item> lstUserRoles, Map<String, Object> userMap) {
        if (log.isDebugEnabled()) {
            log.debug("Entering processUserRoles()...");
        }
        List<String> finalList = null;
        if (isUpdate) {
            // On update, edits are made directly on the list held in userMap, starting from the
            // account's current roles.
            finalList = (ArrayList<String>) userMap.get("UserRoles");
        }
        if (finalList == null) {
            finalList = new ArrayList<String>();
        }
        for (Item item : lstUserRoles) {
            Item.Operation op = item.getOperation();
            Object value = item.getValue();
            switch (op) {
                case Add:
                    if (item.getValue() instanceof List) {
                        // Add does not check for duplicates, so a role already present is listed
                        // twice.
                        finalList.addAll((ArrayList<String>) value);
                    } else if (item.getValue() instanceof String) {
                        finalList.add((String) value);
                    }
                    break;
                case Remove:
                    if (item.getValue() instanceof List) {
                        // removeAll drops every occurrence, while remove with a String drops only
                        // the first.
                        finalList.removeAll((ArrayList<String>) value);
                    } else if (item.getValue() instanceof String) {
                        finalList.remove((String) value);
                    }
                    break;
                case Set:
                    // In case of Set operation the old list
                    // is replaced with the new one.
                    finalList.clear();
                    if (item.getValue() instanceof List) {
                        finalList.addAll((ArrayList<String>) value);
                    } else if (item.getValue() instanceof String) {
                        finalList.add((String) value);
                    }
                    break;
            }
        }
        int userRoleCnt = finalList.size();
        ArrayOfIndexedRecordIn recordIn = new ArrayOfIndexedRecordIn();
        for (int i = 0; i < userRoleCnt; i++) {
            IndexedRecordIn ins = new IndexedRecordIn();
            // Indexes are 1-based strings. For example, 3 roles are sent as "1", "2", "3".
            ins.setIndex(new Integer(i + 1).toString());
            IDType idtype = new IDType();
            idtype.setID(finalList.get(i));
            // Roles are identified by name, while templates use type "External".
            idtype.setType("Name");
            ins.setIdentifier(idtype);
            recordIn.addIndexedRecordIn(ins);
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting processUserRoles()...");
        }
        return recordIn;
    }

    /**
     * Forms the final list of SubLinked Templates from old sublinked templates
     * from the current 'User Account'.
     * The old sublinked templates are modified based on the operations add, set,
     * remove.
     *
     * @param lstSubLinkedTemplates
     * @param userMap
     */
    @SuppressWarnings("unchecked")
    private ArrayOfIndexedRecordIn processSubLinkedTemplates(List<Item> lstSubLinkedTemplates, Map<String, Object> userMap) {
        if (log.isDebugEnabled()) {
            log.debug("Entering processSubLinkedTemplates()...");
        }

        List<String> finalList = new ArrayList<String>();

        boolean bOpSet = false;
        if (isUpdate) {
            // On update, edits are made directly on the list held in userMap. A create always
            // starts empty.
            finalList = (ArrayList<String>) userMap.get("LinkedSubtemplateIDs");
            if (finalList == null)
                finalList = new ArrayList<String>();
        }

        Item.Operation op;
        for (Item item : lstSubLinkedTemplates) {
            op = item.getOperation();
            // Any value that is not a String is cast to a List.
            if (op.equals(Item.Operation.Remove)) {
                if (item.getValue() instanceof String)
                    finalList.remove(item.getValue().toString());
                else
                    finalList.removeAll((List<String>) item.getValue());
            } else if (op.equals(Item.Operation.Add)) {
                if (item.getValue() instanceof String)
                    finalList.add(item.getValue().toString());
                else
                    finalList.addAll((List<String>) item.getValue());
            } else if (op.equals(Item.Operation.Set)) {
                // Only the first Set item clears the list, so all Set items in one request are
                // combined.
                if (!bOpSet) {
                    finalList.clear();
                    bOpSet = true;
                }
                if (item.getValue() instanceof String)
                    finalList.add(item.getValue().toString());
                else
                    finalList.addAll((List<String>) item.getValue());
            }
        }
        if (log.isDebugEnabled()) {

            log.debug("Adding to final list of SublinkedTemplates with count : " + finalList.size());
            int tempCount = 0;
            for (String curTemp : finalList) {
                tempCount++;
                log.debug(tempCount + " Sub Linked Template Name : " + curTemp);
            }
        }

        int cnt = 0;
        int i = 0;
        int linkedTemplateCnt = finalList.size();
        ArrayOfIndexedRecordIn recordIn = new ArrayOfIndexedRecordIn();
        for (i = 0; i < linkedTemplateCnt; i++) {
            IndexedRecordIn ins = new IndexedRecordIn();
            cnt++;
            IDType idtype = new IDType();
            idtype.setID(finalList.get(i));
            idtype.setType("External");
            ins.setIdentifier(idtype);
            // cnt gives 1-based indexes matching list order.
            ins.setIndex(new Integer(cnt).toString());
            recordIn.addIndexedRecordIn(ins);
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting processSubLinkedTemplates()...");
        }
        return recordIn;
    }

    /**
     * Perform force password change on an EPIC account
     *
     * @param nativeIdentifier
     * @return Committed
     */

    private Result forcePasswordChange(String nativeIdentifier) {
        if (log.isDebugEnabled()) {
            log.debug("Entering forcePasswordChange()...");
            log.debug("Force password change for the account '" + nativeIdentifier + "'.");
        }
        // Status starts as Committed. The message check below only logs, so a response with no
        // messages still returns Committed.
        Result result = new Result(Result.Status.Committed);
        // Outside a create, the personnel module is always reconnected. During a create, the
        // existing stub is reused and a connection is only made if it is still null.
        if (!isCreate) {
            connectPersonnelManagementModule();
        }

        ForcePasswordChange forcePasswordChangeRequest = new ForcePasswordChange();
        forcePasswordChangeRequest.setUserID(nativeIdentifier);
        forcePasswordChangeRequest.setUserIDType("External");

        if (stub2012 == null) {
            connectPersonnelManagementModule();
        }
        ForcePasswordChangeResponse changeResponse = performForcePasswordChange(forcePasswordChangeRequest);
        // This assumes the response and its result are non-null.
        PersonnelManagementForcePasswordChangeResponse passwordChangeResponse = changeResponse.getForcePasswordChangeResult();

        if (passwordChangeResponse.getMessages() != null) {
            String[] message = passwordChangeResponse.getMessages().getString();

            if (message.length > 0) {
                result.setStatus(Result.Status.Committed);
                if (log.isDebugEnabled()) {
                    log.debug("Force password change flag updated sucessfully for the Epic user '" + nativeIdentifier + "'.");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting forcePasswordChange()...");
        }
        return result;
    }
    
    /**
     * This method performs the force password change operation.
     * @param forcePasswordChangeRequest
     * @return ForcePasswordChangeResponse
     */
    private ForcePasswordChangeResponse performForcePasswordChange(ForcePasswordChange forcePasswordChangeRequest) {
        if (log.isDebugEnabled()) {
            log.debug("Entering performForcePasswordChange()...");
        }

        ForcePasswordChangeResponse response = null;
        try {
            response = this.stub2012.forcePasswordChange(forcePasswordChangeRequest);
        } catch (RemoteException e) {
            // The order of these checks matters. The host cause is tested first, then message text
            // in the order timeout, certificate, "404", missing user. A message that matches
            // several patterns is mapped by the first one that hits. A missing-user message that
            // also contains "404" would be reported as a configuration error.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
                        + "b) Ensure the Epic system host is reachable and there is a smooth connectivity between "
                        + "Identity Server and Epic host. ");
                throw ex;
            } else if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            } else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
                    || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (compareExceptionMessage(e, "404")) {
                String url = null;
                try {
                    url = new URL(this.config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + this.config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                    }
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in Epic URL is correct. "
                        + "The URL resource is '" + url + "' b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else if (e.getMessage() != null && (e.getMessage().contains("NO-USER-FOUND") || e.getMessage().contains("INVALID-RECORD-TYPE"))) {
                // The user ID is taken from the request, so the message names the identifier that
                // was sent.
                throw new ObjectNotFoundException("An object named '" + forcePasswordChangeRequest.getUserID() + "' was not found.", null, null);
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            }
        } catch (IPersonnelManagement2012_ForcePasswordChange_ApplicationFault_FaultMessage e) {
            // Application faults carry their detail in the fault message read from the stub, not
            // in the exception. The codes below are matched on that text. A null fault message
            // falls through to the generic ConnectorException, which then reads "fault message:
            // null".
            String faultMessage = getFaultMessage(this.stub2012);
            // LICENSE-NOT-FOUND is tested before the missing-user codes. A fault holding both is
            // reported as a permission problem.
            if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
                InsufficientPermissionException ex = new InsufficientPermissionException(
                        "Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
                        "Furnish appropriate permission to the Admin user on the forcePasswordChange web service.", e);
                throw ex;
            } else if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + forcePasswordChangeRequest.getUserID() + "' was not found.", null, null);
            } else {
                throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, null, e);
            }
        } catch (IPersonnelManagement2012_ForcePasswordChange_InternalFault_FaultMessage e) {
            // Internal faults are always reported as connection failures, whatever their fault
            // text says.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage()
                    + ", fault message: " + getFaultMessage(this.stub2012));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity "
                    + "between Identity Server and Epic host." + "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting performForcePasswordChange()...");
        }

        return response;
    }

    /**
     * Sets the password for a user.
     *
     * @param nativeIdentifier
     *            the native identifier of the user.
     * @param password
     *            the password to set.
     * @return the result of this operation.
     */
    private Result setPassword(String nativeIdentifier, String password) {

        if (log.isDebugEnabled()) {
            log.debug("Entering setPassword()...");
        }

        // The result is always Committed. Any failure in the calls below surfaces as an exception,
        // never as a status on this result.
        Result result = new Result(Result.Status.Committed);

        // Outside of a create operation, connect to the PersonnelManagement module.
        if (this.isCreate == false) {
            connectPersonnelManagementModule();
        }

        // Create the set user password request.
        SetUserPassword newPasswordRequest = new SetUserPassword();
        newPasswordRequest.setNewPassword(password);
        newPasswordRequest.setUserID(nativeIdentifier);
        // "External" makes Epic treat nativeIdentifier as an external user ID.
        newPasswordRequest.setUserIDType("External");

        if (this.stub2012 == null) {
            connectPersonnelManagementModule();
        }

        SetUserPasswordResponse passwordResponse = setUserPassword(newPasswordRequest);
        PersonnelManagementSetUserPasswordResponse userPasswordResponse = passwordResponse.getSetUserPasswordResult();

        // The returned messages only trigger the debug log. Their content is never checked, and
        // success is assumed whenever no exception was thrown.
        if (userPasswordResponse.getMessages() != null) {
            String[] message = userPasswordResponse.getMessages().getString();
            if (message.length > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Password changed successfully for the Epic user '" + nativeIdentifier + "'.");
                }
            }
        }

        return result;
    }

    /**
     * This method performs the set password operation.
     * @param newPasswordRequest
     * @return SetUserPasswordResponse
     */
    private SetUserPasswordResponse setUserPassword(SetUserPassword newPasswordRequest) {

        if (log.isDebugEnabled()) {
            log.debug("Entering setUserPassword()...");
        }

        SetUserPasswordResponse passwordResponse = null;
        try {
            passwordResponse = this.stub2012.setUserPassword(newPasswordRequest);
        } catch (RemoteException e) {
            // The checks follow the same order as in performForcePasswordChange. The password-rule
            // codes are tested only after the missing-user codes, so a message carrying both is
            // reported as ObjectNotFoundException.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
                        + "b) Ensure the Epic system host is reachable and there is a smooth connectivity between "
                        + "Identity Server and Epic host. ");
                throw ex;
            } else if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            } else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
                    || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (compareExceptionMessage(e, "404")) {
                String url = null;
                try {
                    url = new URL(this.config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + this.config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                    }
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in Epic URL is correct. "
                        + "The URL resource is '" + url + "' b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else if (e.getMessage() != null && (e.getMessage().contains("NO-USER-FOUND") || e.getMessage().contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + newPasswordRequest.getUserID() + "' was not found.", null, null);
            } else if (e.getMessage() != null && (e.getMessage().contains("PW-PROTECTED") || e.getMessage().contains("CHANGE-PASSWORD-ERROR"))) {
                throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage(), null, e);
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            }
        } catch (IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage e) {
            String faultMessage = getFaultMessage(this.stub2012);
            // Same precedence as the force-change faults: license first, then missing user, then
            // password rules, then generic.
            if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
                InsufficientPermissionException ex = new InsufficientPermissionException(
                        "Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
                        "Furnish appropriate permission to the Admin user on the setUserPassword web service.", e);
                throw ex;
            } else if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + newPasswordRequest.getUserID() + "' was not found.", null, null);
            } else if (faultMessage != null && (faultMessage.contains("PW-PROTECTED") || faultMessage.contains("CHANGE-PASSWORD-ERROR"))) {
                throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage() + ", fault message:  "
                        + faultMessage, null, e);
            } else {
                throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, null, e);
            }
        } catch (IPersonnelManagement2012_SetUserPassword_InternalFault_FaultMessage e) {
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage()
                    + ", fault message: " + getFaultMessage(this.stub2012));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity "
                    + "between Identity Server and Epic host." + "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting setUserPassword()...");
        }

        return passwordResponse;
    }

    /**
     * Sets the object type this connector works on.
     * @param type
     */
    @Override
    public void setObjectType(String type) {
        // This only records the type. It does not reconnect or reset any state.
        objectType = type;
    }

    /**
     * This method extracts the authentication configuration ID of External type from the response provided.
     * @param response
     * @return string
     */
    private String getAuthConfigId(PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getAuthConfigId()...");
        }
        ArrayOfIDType authConfigId = response.getAuthenticationConfigurationID();

        if (authConfigId != null
                && authConfigId.getIDType() != null
                && authConfigId.getIDType().length > 0) {
            // Only the first entry of type "External" is returned, matched case-sensitively. Null
            // means there is no such entry.
            for (IDType idType : authConfigId.getIDType()) {
                String authConfIdType = idType.getType();
                String authConfId = idType.getID();
                if ("External".equals(authConfIdType)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found auth Config Id '" + authConfId + "'.");
                    }
                    return authConfId;
                }
            }
        }

        // This exit log is reached only when nothing was found. The found path returns early.
        if (log.isDebugEnabled()) {
            log.debug("Exiting getAuthConfigId()...");
        }
        return null;
    }

    /**
     * This method returns the classification names required from
     *  InBasketClassifications on the basis of ids in viewUser response.
     * @param response
     * @return the list of classification names, or the ids where no name is known
     */
    private ArrayList<String> getUsersInBasketClassifications(PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getUsersInBasketClassifications()...");
        }
        ArrayList<String> inBasketClassificationsList = new ArrayList<String>();
        ArrayOfstring inBasketClassifications = response.getInBasketClassifications();

        if (inBasketClassifications != null
            && inBasketClassifications.getString() != null
            && inBasketClassifications.getString().length > 0) {
            String[] inBasketClassificationsArray = inBasketClassifications.getString();
            for (String inBasketClassification : inBasketClassificationsArray) {
                // An ID is replaced by its name only when the InBasketClassification schema is
                // defined and the map holds that ID. Otherwise the raw ID is kept. Input order and
                // duplicates are preserved, and an empty list, never null, is returned when there
                // are none.
                if (this.config.getSchema("InBasketClassification") != null
                        && inBasketClassificationsMap.get(inBasketClassification) != null) {
                    inBasketClassificationsList.add(inBasketClassificationsMap.get(inBasketClassification));
                } else {
                    inBasketClassificationsList.add(inBasketClassification);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getUsersInBasketClassifications()...");
        }
        return inBasketClassificationsList;
    }

    /**
     * This method returns custom user Dictionaries list on the basis of type of
     * operation.
     *
     * @param response
     *            - ViewUser2Response object.
     * @param updateOperation
     *            - boolean flag to check update operation (true) or not
     *            (false).
     * @return a map of index to value for update, otherwise a list of strings; null if there are none
     */
    private Object getcustomUserDictionariesObject(PersonnelManagementViewUser2Response response, boolean updateOperation) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getcustomUserDictionariesObject()...");
        }

        ArrayList<String> customUserDictionariesList = new ArrayList<String>();
        Map<String, String> customUserDictionariesMap = new HashMap<String, String>();
        ArrayOfIndexedString indexedStringContainer = response.getCustomUserDictionaries();
        IndexedString[] arrayOfIndexedString = indexedStringContainer != null
                ? indexedStringContainer.getIndexedString()
                : null;

        if (arrayOfIndexedString != null && arrayOfIndexedString.length > 0) {
            // Update returns an index-to-value map, in which a later duplicate index overwrites an
            // earlier one. Other operations return strings such as "Index = 3 ; Value = abc".
            // Entries with a null index are dropped in both cases, so the result can be an empty
            // collection rather than null.
            if (updateOperation) {
                for (IndexedString indexedString : arrayOfIndexedString) {
                    String dictionaryIndex = indexedString.getIndex();
                    String dictionaryValue = indexedString.getValue();

                    if (dictionaryIndex != null) {
                        customUserDictionariesMap.put(dictionaryIndex, dictionaryValue);
                    }
                }
                return customUserDictionariesMap;
            } else { // other than update operation
                for (IndexedString indexedString : arrayOfIndexedString) {
                    String dictionaryIndex = indexedString.getIndex();
                    String dictionaryValue = indexedString.getValue();

                    if (dictionaryIndex != null) {
                        customUserDictionariesList.add("Index" + " = " + dictionaryIndex + " ; "
                                + "Value" + " = " + dictionaryValue);
                    }
                }
                return customUserDictionariesList;
            }
        }

        // This exit log runs only when there are no dictionaries. The other paths return before
        // it.
        if (log.isDebugEnabled()) {
            log.debug("Exiting getcustomUserDictionariesObject()...");
        }
        return null;
    }

    /**
     * This method extracts the EmployeeDemographics from the response provided.
     *
     * @param response
     *            the result of operation
     * @return Object
     */
    private Object getEmployeeDemographicsObject(PersonnelManagementViewUser2Response response) {

        EmployeeDemographics[] employeeDemographicsArray = null;
        ArrayOfEmployeeDemographics arrayOfEmployeeDemographics = response.getEmployeeDemographics();

        if (arrayOfEmployeeDemographics != null) {
            employeeDemographicsArray
                    = arrayOfEmployeeDemographics.getEmployeeDemographics();

            if (employeeDemographicsArray != null && employeeDemographicsArray.length >= 1) {

                List<String> returnList = new ArrayList<String>();
                Map<String, String[]> returnMap = new HashMap<String, String[]>();
                for (EmployeeDemographics employeeDemographic : employeeDemographicsArray) {

                    if (employeeDemographic != null) {
                        // This branch follows the isUpdate field, not a parameter, so the caller
                        // must set that field before calling. Non-update builds one display string
                        // per entry. Update builds a map from index to the three demographic
                        // values.
                        if (!isUpdate) {
                            String value = null;
                            if (employeeDemographic.getIndex() != null) {
                                value = "Index" + " = "
                                        + employeeDemographic.getIndex() + " ; ";
                            }
                            if (employeeDemographic.getEmployeeDemographic1() != null) {
                                value = value + "EmployeeDemographic1"
                                        + " = " + employeeDemographic.getEmployeeDemographic1() + " ; ";
                            }
                            if (employeeDemographic.getEmployeeDemographic2() != null) {
                                value = value + "EmployeeDemographic2"
                                        + " = " + employeeDemographic.getEmployeeDemographic2() + " ; ";
                            }
                            if (employeeDemographic.getEmployeeDemographic3() != null) {
                                value = value + "EmployeeDemographic3"
                                        + " = " + employeeDemographic.getEmployeeDemographic3() + " ; ";
                            }
                            if (Util.isNotNullOrEmpty(value)) {
                                // Every part ends with " ; ", so dropping the last character
                                // leaves a trailing ";". For index 1 and EmployeeDemographic1 "A"
                                // the result is "Index = 1 ; EmployeeDemographic1 = A ;".
                                value = value.substring(0, value.length() - 1);
                                returnList.add(value);
                            }
                        } else {
                            if (employeeDemographic.getIndex() != null) {
                                String[] subAttrArray = new String[3];
                                subAttrArray[0] = employeeDemographic.getEmployeeDemographic1();
                                subAttrArray[1] = employeeDemographic.getEmployeeDemographic2();
                                subAttrArray[2] = employeeDemographic.getEmployeeDemographic3();
                                // A later entry with the same index replaces an earlier one. Array
                                // slots are null where the demographic is absent.
                                returnMap.put(employeeDemographic.getIndex(), subAttrArray);
                            }
                        }
                    }
                }

                // Only one of the two collections is ever filled in a call, because isUpdate picks
                // the branch. Null is returned when that collection ended up empty.
                Object returnObject = Util.isEmpty(returnList)
                        ? (Util.isEmpty(returnMap)
                                ? null : returnMap) : returnList;
                if (log.isDebugEnabled()) {
                    log.debug("Returning EmployeeDemographic object : " + returnObject);
                }
                return returnObject;
            }
        }
        return null;
    }

    /**
     * This method extracts the ExternalIdentifierOject from the response provided on the basis of operation.
     *
     * @param response
     *            the result of operation
     * @param updateOperation
     *            - boolean flag to check update operation (true) or not
     *            (false).
     * @return Object
     */
    private Object getExternalIdentifierOject(PersonnelManagementViewUser2Response response, boolean updateOperation) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getExternalIdentifierOject()...");
        }

        ArrayOfExternalIdentifier externalIdentifiers = response.getExternalIdentifiers();
        ExternalIdentifier[] arrayOfExternalIdentifier = externalIdentifiers != null ?
                externalIdentifiers.getExternalIdentifier()
                : null;

        if (arrayOfExternalIdentifier != null && arrayOfExternalIdentifier.length > 0) {
            // Update returns a map keyed by identifier type, holding [identifier, isActive as
            // Boolean]. A later entry with the same type replaces an earlier one.
            if (updateOperation) {
                Map<String, Object[]> externalIdentifiersMap = new HashMap<String, Object[]>();
                for (ExternalIdentifier externalIdentifier : arrayOfExternalIdentifier) {
                    Object[] externalIdentifierValueArray = new Object[2];
                    String externalIdentifierName = externalIdentifier.getIdentifier();
                    String externalIdentifierType = externalIdentifier.getIdentifierType();
                    boolean externalIdentifierIsActive = externalIdentifier.getIsActive();
                    externalIdentifierValueArray[0] = externalIdentifierName;
                    externalIdentifierValueArray[1] = externalIdentifierIsActive;

                    // Entries with a null or empty type are skipped in both modes.
                    if (externalIdentifierType != null && !externalIdentifierType.isEmpty()) {
                        externalIdentifiersMap.put(externalIdentifierType, externalIdentifierValueArray);
                    }
                }
                return externalIdentifiersMap;
            } else { // other than update operation
                List<String> externalIdentifierList = new ArrayList<String>();
                for (ExternalIdentifier externalIdentifier : arrayOfExternalIdentifier) {
                    String externalIdentifierName = externalIdentifier.getIdentifier();
                    String externalIdentifierType = externalIdentifier.getIdentifierType();
                    boolean externalIdentifierActiveStatus = externalIdentifier.getIsActive();

                    if (externalIdentifierType != null && !externalIdentifierType.isEmpty()) {
                        // When the identifier is blank, it is left out of the string. For example,
                        // an entry gives "IdentifierType = ABC ; IsActive = true" instead of
                        // starting with "Identifier = ...".
                        if (externalIdentifierName != null && !externalIdentifierName.isEmpty()) {
                            externalIdentifierList.add(
                                    "Identifier" + " = " + externalIdentifierName + " ; "
                                    + "IdentifierType" + " = " + externalIdentifierType + " ; "
                                    + "IsActive" + " = " + externalIdentifierActiveStatus);
                        } else {
                            externalIdentifierList.add(
                                    "IdentifierType" + " = " + externalIdentifierType + " ; "
                                    + "IsActive" + " = " + externalIdentifierActiveStatus);
                        }
                    }
                }
                return externalIdentifierList;
            }
        }

        // This exit log is reached only when there are no external identifiers.
        if (log.isDebugEnabled()) {
            log.debug("Exiting getExternalIdentifierOject()...");
        }

        return null;
    }
	   /**
     * Helper method to extract given attribute from List 
     *
     * @param itemName - attribute to extract
     * @param itemsList - List of attributes
     * @return - Object containing the attribute from the provided list or null if not found
     */
    private Object getValue(String itemName, List<Item> itemsList) {
    
    	// The first item whose name matches ignoring case wins. Later duplicates are ignored.
    	for (Item item: itemsList) {
    		
    		if (item.getName().equalsIgnoreCase(itemName)) {
    			  			
    			return item.getValue();
    		}
    	}
    	
    	return  null;
    }
    
    
    /**
     * Helper method to extract given attribute from Map
     *
     * @param itemName - attribute to extract
     * @param itemsMap - Map of attributes
     * @return - Object containing the attribute from the provided map or null if not found
     */
    private Object getValue(String itemName, Map<String, Object> itemsMap) {
    	
    	// A null or empty itemName returns null without scanning. Otherwise the first key that
    	// matches ignoring case wins.
    	if (Util.isNotNullOrEmpty(itemName)) {
    		for (Map.Entry<String, Object> item : itemsMap.entrySet()) {
    	    	if (itemName.equalsIgnoreCase(item.getKey())) {
    	    		return item.getValue();
    	    	}
    	    }
    	}
    	
    	return null;
    }
    
    	   
    private IDType getIDType(String id) {
    	
    	IDType idType = new IDType();
    	idType.setID(id);
    	// Every id is sent with type "External", the same type the record-out readers filter on.
    	idType.setType("External");
    	
    	return idType;
    }
    
    
    
    private void processEmployeeDemographics(Map<String, String[]> employeeDemoGraphicsMap, UpdateUserE updateUserRequest) {
    	
    	ArrayOfEmployeeDemographics arrayOfEmployeeDemographics = new ArrayOfEmployeeDemographics();
		
		for (String index : employeeDemoGraphicsMap.keySet()) {
			
			EmployeeDemographics employeeDemographics = new EmployeeDemographics();
			employeeDemographics.setIndex(index);
			
			String[] demographicArray = employeeDemoGraphicsMap.get(index);
			
			// Every value array must hold at least three elements, for demographics 1 to 3. A
			// shorter array throws ArrayIndexOutOfBoundsException.
			employeeDemographics.setEmployeeDemographic1(demographicArray[0]);
			employeeDemographics.setEmployeeDemographic2(demographicArray[1]);
			employeeDemographics.setEmployeeDemographic3(demographicArray[2]);
			
			arrayOfEmployeeDemographics.addEmployeeDemographics(employeeDemographics);
		}
		
		updateUserRequest.setEmployeeDemographics(arrayOfEmployeeDemographics);	
    }
    
    
    
    private void processCustomUserDictionaries(Map<String, String> customDirMap, UpdateUserE updateUserRequest) {
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Entering processCustomUserDictionaries()...");
    	}
    	
    	if (customDirMap != null) {
    		ArrayOfIndexedString arrayOfIndexedString = new ArrayOfIndexedString();
        	
        	for (String key: customDirMap.keySet()) {
        		IndexedString indexedString = new IndexedString();
        		indexedString.setIndex(key);
        		indexedString.setValue(customDirMap.get(key));
        		
        		arrayOfIndexedString.addIndexedString(indexedString);
    		}
        	
        	updateUserRequest.setCustomUserDictionaries(arrayOfIndexedString);
    	}
    	
    
    	if (log.isDebugEnabled()) {
    		log.debug("Exiting processCustomUserDictionaries()...");
    	}
    }
    
    
    /**
     * @param externalIdMap - identifier type mapped to { identifier, isActive }
     * @param updateUserRequest
     */
    private void processExternalIdentifiers(Map<String, Object[]> externalIdMap, UpdateUserE updateUserRequest) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering processExternalIdentifiers()...");
    	}
		
		ArrayOfExternalIdentifier arrayOfExternalIdentifier = new ArrayOfExternalIdentifier();
		
		for (String key : externalIdMap.keySet()) {
			
			Object[] externalIdentifierValueArray = externalIdMap.get(key);
			
			ExternalIdentifier externalIdentifier = new ExternalIdentifier();
			externalIdentifier.setIdentifierType(key);
			
			String externalIdentifierId = otos(externalIdentifierValueArray[0]);
			externalIdentifier.setIdentifier(externalIdentifierId);
				
			boolean isActive = otob(externalIdentifierValueArray[1]);
			externalIdentifier.setIsActive(isActive);
			
			arrayOfExternalIdentifier.addExternalIdentifier(externalIdentifier);
		}
		
		updateUserRequest.setExternalIdentifiers(arrayOfExternalIdentifier);

    	if (log.isDebugEnabled()) {
    		log.debug("Exiting processExternalIdentifiers()...");
    	}
    }
    
    
    /**
     * @param updateUserRequest
     */
    private void processBlockStatus(UpdateUserE updateUserRequest, List<Item> items, 
	    Map<String, Object> userMap, ArrayOfItem arrayOfAllItems) {
		if (log.isDebugEnabled()) {
		    log.debug("Entering processBlockStatus()...");
		}

	// A BlockStatus item in Replace mode is appended to the shared item list, and that list is set
	// on the request. Later steps such as processContactComment append to it instead of
	// overwriting it.
	eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
		item.setName("BlockStatus");
		item.setMode("Replace");
		
		arrayOfAllItems.addItem(item);

		updateUserRequest.setItems(arrayOfAllItems);
		
		BlockStatus blockStatus = new BlockStatus();
		
		boolean isBlocked = otob(userMap.get("IsBlocked"));
		
		// An IsBlocked value in items overrides the one in userMap. If neither is present, or the
		// value is not recognised as true, the user is sent as not blocked.
		Object isBlockedObject = getValue("IsBlocked", items);
		isBlocked = (isBlockedObject != null) ? otob(isBlockedObject) : isBlocked;
		
		blockStatus.setIsBlocked(isBlocked);
		
		String blockReason = otos(getValue("BlockReason", items));
		
		// Reason and comment are set only when they are present as Strings. Non-String values are
		// logged by otos and then dropped.
		if (blockReason != null) {
			blockStatus.setReason(blockReason);
		}
		
		String blockComment = otos(getValue("BlockComment", items));
		
		if (blockComment != null) {
			blockStatus.setComment(blockComment);
		}
		
		updateUserRequest.setBlockStatus(blockStatus);
		
		if (log.isDebugEnabled()) {
		    log.debug("Exiting processBlockStatus()...");
		}
    }
    
    
    /** Process contact comment attribute.
     * 
     * @param updateUserRequest
     * @param contactComment - used unless options hold a ContactComment
     * @param options
     */
	private void processContactComment(UpdateUserE updateUserRequest, String contactComment,
			    Map<String, Object> options) {
	if (log.isDebugEnabled()) {
	    log.debug("Entering processContactComment()...");
	}
	
	// A ContactComment in options overrides the contactComment argument. A non-String option value
	// turns into null rather than falling back to the argument.
	if (options != null) {
	    Object contactCommentObject = getValue("ContactComment", options);
	    contactComment = (contactCommentObject != null) ? otos(contactCommentObject) : contactComment;
	}
	
	if (log.isDebugEnabled()) {
	    log.debug("ContactComment in processContactComment() " + contactComment);
	}
	
	eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
	item.setMode("Replace");
	item.setName("ContactComment");

	// Items already on the request are kept, so a BlockStatus item added earlier is sent together
	// with ContactComment.
	ArrayOfItem arrayOfItems = updateUserRequest.getItems();

	if (arrayOfItems == null) {
	    arrayOfItems = new ArrayOfItem();
	}
	
	arrayOfItems.addItem(item);
	updateUserRequest.setItems(arrayOfItems);
	updateUserRequest.setContactComment(contactComment);
	
	if (log.isDebugEnabled()) {
	    log.debug("Exiting processContactComment()...");
	}
    }
    
	
	/** Object to String
	 * 
	 * @param o The object
	 * @return o as String, or null if o is null or not a String.
	 */
	private String otos(Object o) {
		String s = null;
		
		// Non-String values are not converted. They are logged and null is returned, so for
		// example an Integer 5 becomes null.
		if (null != o) {
			if (o instanceof String) {
				s = o.toString();	
			} else {
				log.warn(o.toString() + " must be of type String");
			}
		} 	
		
		return s;
	}
	
	/** Object to boolean
	 *  
	 * @param o The object
	 * @return true if o is true else false.
	 */
	private boolean otob(Object o) {
		boolean val = false;
		 
		if  (o != null) {
			// Non-Boolean values are compared to "true" ignoring case. "TRUE" gives true; "yes",
			// "1" and null give false.
			if (o instanceof Boolean) {
				val = (Boolean) o;
			} else { 
				val=o.toString().equalsIgnoreCase("true");
			}
		} 
		return val;
	}
    
	
	/**
     * Convert a list of strings to the web service array of strings type.
     * 
     * @param list List<String> to be converted.
     * @return the web service array of strings
     */
    private ArrayOfstring convertListToArrayOfString(List<String> list) {   	
    	ArrayOfstring arrayOfString = new ArrayOfstring();  
    	
    	// An empty or null list yields an empty ArrayOfstring, never null.
    	if (!Util.isEmpty(list)) {
    		for (String val : list) {
    		    arrayOfString.addString(val);
    		}
    	}
    	
    	return arrayOfString;	
    } 
	
    
    /**
     * Convert the web service array of strings to a list of strings. 
     *  
     * @param arrayOfString - web service array of strings.
     * @return a String of List.
     */
    private List<String> convertArrayOfStringToList(ArrayOfstring arrayOfString) {
    	List<String> convertedList = null;
	    String[] array = null;
	    
		if (arrayOfString != null) {
			array = arrayOfString.getString();
				
			// Returns null, not an empty list, when the input or its string array is null or
			// empty. Callers must check for null.
			if (array != null && array.length > 0) {
				convertedList = new ArrayList<String>();
					
				for (String val : array) {
				    convertedList.add(val);
				}
			}
		}

		return convertedList;
    } 
    
    
    /**
     * Convert generic objects to the web service ArrayOfIndexedRecordIn type
     * 
     * @param listOfObjects - A list of ids.
     * @return The web service ArrayOfIndexedRecordIn object
     */
    private ArrayOfIndexedRecordIn convertListToArrayOfIndexedRecordIn(List<String> listOfObjects) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertListToArrayOfIndexedRecordIn()...");
    	}
    	
    	ArrayOfIndexedRecordIn arrayOfIndexedRecordIn = new ArrayOfIndexedRecordIn(); 
		Integer index = 0;
		
		for(String entry : listOfObjects) {
			Integer integer = index++;
			IndexedRecordIn indexRecordIn = new IndexedRecordIn();
			indexRecordIn.setIdentifier(getIDType(entry));
			// Indexes are 1-based because index is incremented before it is written. For ["A",
			// "B"] the records get indexes "1" and "2".
			indexRecordIn.setIndex(index.toString());
			arrayOfIndexedRecordIn.addIndexedRecordIn(indexRecordIn);
			}
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Exiting convertListToArrayOfIndexedRecordIn()...");
    	}
    	
    	return arrayOfIndexedRecordIn;
    }
    
    
    /**
     * Collect the External ids of a web service ArrayOfIndexedRecordOut into a list.
     * 
     * @param loginDepartmentFilterList - the web service ArrayOfIndexedRecordOut object
     * @return a list of the External ids.
     */
    private Object convertArrayOfIndexedRecordOutToListOfIds(ArrayOfIndexedRecordOut loginDepartmentFilterList) {
		
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertArrayOfIndexedRecordOutToListOfIds()...");
    	}
    	
    	
		IDType[] idTypes = null;
	
		List<String> returnList = new ArrayList<String>();
			    
		// Never returns null; with no records or no External ids the list is empty. The type match
		// ignores case, and all External ids of a record are collected, e.g. two External ids on
		// one record give two entries.
		if (loginDepartmentFilterList != null) {
			IndexedRecordOut[] indexRecordOut = loginDepartmentFilterList.getIndexedRecordOut();

		    if (indexRecordOut != null && indexRecordOut.length >= 1) {
		    	for (IndexedRecordOut record : indexRecordOut) {
		    	    ArrayOfIDType arrayOfIDType = record.getIdentifiers();

		    	    if (arrayOfIDType != null) {
		    		   idTypes = arrayOfIDType.getIDType();

		    	       if (idTypes != null && idTypes.length >= 1) {
		    		      for (IDType idType : idTypes) {
		    		    	  
		    		         if ("External".equalsIgnoreCase(idType.getType())) {
		    		    		 returnList.add(idType.getID());
		    		         }
		    		       }
		    	       }
		    	    }
		    	}
	        }
		}
		
        if (log.isDebugEnabled()) {
        	log.debug("Exiting convertArrayOfIndexedRecordOutToListOfIds()...");
        }
    	
	return returnList;
    }
    
    
    private Object convertArrayOfIndexedRecordOutToList(ArrayOfIndexedRecordOut arrayOfIndexedRecordOut) {
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertArrayOfIndexedRecordOutToList()...");
    	}
    	
    	List<String> returnList = new ArrayList<>();
    	
    	if (arrayOfIndexedRecordOut != null) {
    		IndexedRecordOut[] indexRecordOutarray =  arrayOfIndexedRecordOut.getIndexedRecordOut();
    		
    		if (indexRecordOutarray != null && indexRecordOutarray.length >= 1) {
    			// Records without an External id are skipped, so the result can be shorter than
    			// the input array.
    			for (IndexedRecordOut indexRecordOut : indexRecordOutarray) {
					String attrValue = convertIndexedRecordOutToIDNameFormat(indexRecordOut);
				
					if (attrValue != null) {
						returnList.add(attrValue);
					
					}
    			}
    		}
    	}
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Exiting convertArrayOfIndexedRecordOutToList()...");
    	}
    	
		return returnList;
    	
    }
    
    
    /**
     * Conveniance method to convert a single indexed record out into a 
     * string of the form Id = <id> ; Name = <name>.
     * Where <id> and <name> are replaced by the proper values.
     * 
     * @param indexRecordOut - a web service IndexedRecordOut object
     * @return String - containing attributes and values, or null if there is no External id.
     */
    
    private String convertIndexedRecordOutToIDNameFormat(IndexedRecordOut indexRecordOut) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertIndexedRecordOutToIDNameFormat()...");
    	}
    	
		String id = "";
		String name = "";
		
		if (indexRecordOut != null) {
			ArrayOfIDType arrayOfIdType = indexRecordOut.getIdentifiers();

			if (arrayOfIdType != null) {
				IDType[] idTypeArray = arrayOfIdType.getIDType();

			    for (IDType idType : idTypeArray) {
						
					// Here the type match is case-sensitive, unlike the id-list reader. If several
					// identifiers share a type, the last one wins.
					if ("External".equals(idType.getType())) {
							id = idType.getID();
					} else if ("Name".equals(idType.getType())) {
							name = idType.getID(); 
					} 
			    }
			
				    // The result needs an External id; the name may be missing and then stays
				    // empty. External "123" with Name "Cardiology" gives "Id = 123 ; Name =
				    // Cardiology", and without a Name it gives "Id = 123 ; Name = ".
				    if (!Util.isEmpty(id)) {
					    return new StringBuilder().append("Id = ").append(id).append(" ; ").append("Name").append(" = ").append(name).toString();	
					} 
			}
		}
	
		if (log.isDebugEnabled()) {
			log.debug("Exiting convertIndexedRecordOutToIDNameFormat()...");
		}
		    return null;
    }
      
	    /**
	     * Compares the current exception message with the one provided by the user,
	     * returns true if we find a match else returns false
	     * 
	     * @param t - Throwable to be scanned
	     * @param message - Message to be searched in Throwable
	     * @return true if the given message exists in Throwable else returns false
	     */
	    private boolean compareExceptionMessage(Throwable t, String message) {
	    
	    	// The match is a case-insensitive substring test. A throwable with no message never
	    	// matches.
	    	if (t.getMessage() != null && t.getMessage().toLowerCase().contains(message.toLowerCase())) {
	    		
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    
	    
	    /**
	     * Compares the current fault message with the array of msgs, returns true if 
	     * message matches else returns false.
	     * 
	     * @param faultMessage - web service fault message to be compared
	     * @param messages - Array of Messages to be searched in faultMessage
	     * @return true if any message from array matches faultMessage 
	     */
	    private boolean compareFaultMessage(String faultMessage, String[] messages) {
	    
	    	for (String message : messages) {
				// Only faultMessage is upper-cased, so each entry in messages must already be
				// upper case to match. A null faultMessage never matches.
				if (faultMessage != null && faultMessage.toUpperCase().contains(message)) {
		        	return true;
		        }
			}
	    	
	    	return false;
	    }
    
	    
	    @Override
	    public void close() {
	    	if (log.isDebugEnabled()) {
	    		log.debug("Entering close()...");
	    	}
	    	
	    	// Each stub is cleaned up on its own. A cleanup fault is only logged, so one failing
	    	// stub does not stop the others from being released.
	    	if (stub2014 != null) {
	    		
	        	try {
					
	            	stub2014.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2014 client. " + e.getMessage());	
		        	}
				}
	        	
	    		// The field is cleared even when cleanup failed, so calling close a second time
	    		// skips this stub.
	    		stub2014 = null; 
	    	}
	    	
	    	if (stub2012 != null) {
		     	try {
					
		        	stub2012.cleanup();
		        	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2012 client. " + e.getMessage());	
		        	}
				}
	    		
	    		stub2012 = null; 
	    	}
	     	
	     	if (stub2015 != null) {
	     		
	        	try {
					
	            	stub2015.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2015 client. " + e.getMessage());	
		        	}
				}
	        	
	    		stub2015 = null; 
	    	}
     	
	     	if (stub2016 != null) {
	     		
	        	try {
					
	            	stub2016.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2016 client. " + e.getMessage());	
		        	}
				}
	        	
	    		stub2016 = null; 
	    	}
	     	
	     	if (stub2017 != null) {
	     		
	        	try {
					
	            	stub2017.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2017 client. " + e.getMessage());	
		        	}
				}
	        	
	    		stub2017 = null; 
	    	}
	     	
	    	
	    	if (stubUser2011 != null) {
	    		
				try {
					
					stubUser2011.cleanup();

				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
						log.warn("Failed to cleanup resources held by stub User2011 client. " + e.getMessage());
					}
				}
				
				stubUser2011 = null;
			}
		
	     	// coreBinding has no cleanup call here; it is only dropped.
	     	coreBinding = null;
	     	
	    	if (log.isDebugEnabled()) {
	    		log.debug("Exiting close()...");
	    	}
	    }
    
	    
	    
    /**
	 * PagingIterator to help iterate values over all the pages
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {
		private Iterator<Map<String, Object>> _itc;
		private int _pageCount=0;
		
		/**
		 * The iterator state lives in the enclosing connector's iterator field, not in _itc. A
		 * page fetched in hasNext is therefore the one the connector sees.
		 */
		public PagingIterator(Iterator<Map<String,Object>> it){
			_itc = iterator;
		}
		
		@Override
		public boolean hasNext() {
			// When the current page is used up, the next page replaces the shared iterator.
			// Pages that bring no new entry are skipped while the search state says more follow.
			if (!iterator.hasNext()) {
				do {
					_pageCount++;
					if(log.isDebugEnabled()) log.debug("Reading next page: "+_pageCount);
					iterator = IterateNextPage(null);
				} while (!iterator.hasNext() && null != searchStateContext);
				return iterator.hasNext();
			}
			return iterator.hasNext();
		}
		
		@Override
		public Map<String, Object> next() {
			Map<String,Object> obj = iterator.next();
			if(log.isDebugEnabled()) log.debug("Returning object : "+obj.get("UserID"));
			// Each returned entry is removed from the underlying iterator, so the page does not
			// keep entries already handed out.
			if(null != obj) {
				this.remove();
			}
			return obj;
		}
		
		@Override
		public void remove() {
			iterator.remove();
		}
		
    	}




}
