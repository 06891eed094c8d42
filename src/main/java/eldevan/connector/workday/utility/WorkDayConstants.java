/*
 * Holds the connector's shared string vocabulary: configuration keys, account attribute names,
 * worker status values, transaction-log event names, SOAP and REST field names, proxy property
 * names, and two XPath expressions built from the event names. The class has no methods, so its
 * effect lies wholly in where its values are read. Groups are linked: the event-name constants are
 * spliced into the default event lists and both XPaths, and the phone and email attribute names
 * feed the validation lists near the end. Several fields share identical values, so a string
 * comparison cannot tell those names apart.
 */
package eldevan.connector.workday.utility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field is static and most are final String constants. A few strings and one array are not
 * final, so any class can reassign them at run time. The lists come from Arrays.asList, so they
 * are fixed-size: set works, but add or remove throws UnsupportedOperationException.
 */
public class WorkDayConstants {
    /*
     * Different Worker Attributes.
     */

    public static final String _namespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String _qnamePrefix = "wsse";
    public static final String _passwordType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    
    public static final String HTTP_CONN_POOL_SIZE = "http_conn_pool_size";

    public static final String ACCOUNT_OBJECT_TYPE = "account";
    /**
     * Holds the same text as WORKER_TYPE_EMPLOYEE and WORKDAY_EMPLOYEE_ID_TYPE. An equals check
     * against any of the three matches the others too. Editing one value alone makes them diverge.
     */
    public static final String WORKER_EMPLOYEE_TYPE = "Employee_ID";
    /**
     * Holds the same text as WORKER_TYPE_CONTRACTOR and WORKDAY_CONTINGENT_ID_TYPE. It differs
     * from CONTINGENT_WORKER_TYPE_ID, whose value ends in Type_ID, so the two kinds of key are not
     * interchangeable.
     */
    public static final String WORKER_CONTINGENT_WORKER_TYPE = "Contingent_Worker_ID";
    /**
     * The ATTR_ names are upper-case with underscores. Java string equality is case-sensitive, so
     * WORKER_NAME would not match worker_name.
     */
    public static final String ATTR_WORKER_NAME = "WORKER_NAME";
    public static final String ATTR_WORKER_DESCRIPTOR = "WORKER_DESCRIPTOR";
    public static final String ATTR_FILENUMBER = "FILENUMBER";
    public static final String ATTR_MANAGER = "MANAGER";
    public static final String ATTR_MANAGER_ID = "MANAGER_ID";
    public static final String ATTR_JOBTITLE = "JOBTITLE";
    public static final String ATTR_JOBCODE = "JOBCODE";
    public static final String ATTR_FIRST_NAME = "FIRST_NAME";
    public static final String ATTR_LAST_NAME = "LAST_NAME";
    public static final String ATTR_MIDDLE_NAME = "MIDDLE_NAME";
    public static final String ATTR_CLASS = "CLASS";
    public static final String ATTR_DEPARTMENT = "DEPARTMENT";
    public static final String ATTR_TEAM = "TEAM";
    public static final String ATTR_DIVISION = "DIVISION";
    public static final String ATTR_LOCATION = "LOCATION";
    /**
     * Five cost-centre names use two spellings. Two are spaced mixed-case labels ("Cost Center
     * Hierarchy", "Cost Center") and three are upper-case keys. For example, "Cost
     * Center".equals("COST_CENTER") is false, so code must pick the form that matches its source.
     */
    public static final String ATTR_COST_CENTER_HIERARCHY = "COST_CENTER_HIERARCHY";
    public static final String ATTR_COST_CENTER_HIERARCHY_STRING = "Cost Center Hierarchy";
    public static final String ATTR_COST_CENTER_LOWERCASE = "Cost Center";
    public static final String ATTR_COST_CENTER_UPPERCASE = "COST_CENTER";
    public static final String ATTR_COST_CENTER_REFERENCE_ID = "COST_CENTER_REFERENCE_ID";
    public static final String ATTR_ORGANIZATION_NAME = "ORGANIZATION_NAME";
    public static final String ATTR_COMPANY_NAME = "COMPANY_NAME";
    public static final String ATTR_HIREDATE = "HIREDATE";
    public static final String ATTR_CONTRACT_END_DATE = "CONTRACT_END_DATE";
    public static final String ATTR_ADDRESS_LINE_1 = "ADDRESS_LINE_1";
    public static final String ATTR_STATE = "STATE";
    public static final String ATTR_LAST_DAY_OF_WORK = "LAST_DAY_OF_WORK";
    public static final String ATTR_COUNRTY_CODE = "COUNTRY_CODE";
    /**
     * Java does not interpret the ampersand sequence in a string literal. The field holds exactly
     * those four characters, not a decoded character.
     */
    public static final String ADDRESS_SPECIAL_CHARACTER = "&#xa";
    public static final String ATTR_IS_EMPLOYEE_TERMINATED = "IS_EMPLOYEE_TERMINATED";
    /**
     * Holds the same text as WORKER_STATUS_ON_LEAVE, so an attribute name and a status value
     * compare equal here.
     */
    public static final String ATTR_ON_LEAVE = "ON_LEAVE";
    /**
     * ATTR_WORKER_STATUS_CALCULATED differs from this value only by the "__c" suffix. A prefix or
     * startsWith test on "WORKER_STATUS" matches both.
     */
    public static final String ATTR_WORKER_STATUS = "WORKER_STATUS";
    public static final String ATTR_PRIMARY_TERMINATION_REASON = "PRIMARY_TERMINATION_REASON";
    public static final String ATTR_FULLPARTTIME = "FULLPARTTIME";
    public static final String ATTR_ADDRESS_HOME = "ADDRESS_HOME";
    public static final String ATTR_ADDRESS_WORK = "ADDRESS_WORK";
    public static final String ATTR_POSTAL_CODE = "POSTAL_CODE";
    public static final String ATTR_COUNTRY = "COUNTRY";
    public static final String ATTR_CITY = "CITY";
    public static final String ATTR_ADDRESS = "ADDRESS";
    /**
     * The legal-name attributes are separate names from FIRST_NAME, LAST_NAME and MIDDLE_NAME, so
     * the two sets can hold different values for one worker.
     */
    public static final String ATTR_LEGAL_FIRST_NAME = "LEGAL_FIRST_NAME"; 
    public static final String ATTR_LEGAL_LAST_NAME = "LEGAL_LAST_NAME"; 
    public static final String ATTR_LEGAL_MIDDLE_NAME= "LEGAL_MIDDLE_NAME"; 

    /**
     * The four descriptor names pair home and work with a primary and an additional form. They are
     * distinct from the PHONE_HOME and PHONE_WORK attribute names further down.
     */
    public static final String PHONE_HOME_DESCRIPTOR = "PHONE_HOME_DESCRIPTOR";
    public static final String PHONE_WORK_DESCRIPTOR = "PHONE_WORK_DESCRIPTOR";
    public static final String ADDITIONAL_PHONE_HOME_DESCRIPTOR = "ADDITIONAL_PHONE_HOME_DESCRIPTOR";
    public static final String ADDITIONAL_PHONE_WORK_DESCRIPTOR = "ADDITIONAL_PHONE_WORK_DESCRIPTOR";
     
    public static final String ATTR_POSITION = "POSITION";
    public static final String ATTR_EMPLOYEE_TYPE = "EMPLOYEE_TYPE";

    public static final String EXCLUDE_SUPERVISORY_ORGANIZATION =  "Exclude_Supervisory_Organizations";
    
    /**
     * Its value is written in the underscore style of the Exclude_ and Include_ names further
     * down.
     */
    public static final String CONFIGURE_RESPONSE_GROUP =  "Configure_Response_Group";
    public static final String ATTR_IMAGE_NAME = "IMAGE_NAME";
    public static final String ATTR_IMAGE = "IMAGE";
    public static final String ATTR_TIME_TYPE = "TIME_TYPE";
    public static final String ATTR_FUTURE_ACTION = "FUTURE_ACTION";
    public static final String ATTR_FUTURE_DATE = "FUTURE_DATE";
    /**
     * Together with ATTR_LATEST_WORKER_RECORD, this is one of two values here ending in "__c".
     * Code that strips or tests that suffix sees only these two.
     */
    public static final String ATTR_WORKER_STATUS_CALCULATED = "WORKER_STATUS__c";
    public static final String INCLUDE_WORKDAY_DOCUMENT_DATA = "includeDocumentData";
    /**
     * The three IS_ names are flag keys, separate from the four status values that follow.
     * WORKER_IS_ACTIVE ("IS_ACTIVE") never equals WORKER_STATUS_ACTIVE ("ACTIVE").
     */
    public static final String WORKER_IS_ACTIVE = "IS_ACTIVE";
    public static final String WORKER_IS_RETIRED = "IS_RETIRED";
    public static final String WORKER_IS_TERMINATED = "IS_TERMINATED";
    /**
     * The four status values are distinct upper-case words. ON_LEAVE is shared with ATTR_ON_LEAVE.
     */
    public static final String WORKER_STATUS_ACTIVE = "ACTIVE";
    public static final String WORKER_STATUS_ON_LEAVE = "ON_LEAVE";
    public static final String WORKER_STATUS_RETIRED = "RETIRED";
    public static final String WORKER_STATUS_TERMINATED = "TERMINATED";
    /**
     * This is mixed case, unlike the status words above, so equals against "UNDEFINED" fails;
     * equalsIgnoreCase would succeed.
     */
    public static final String WORKER_RECORD_UNDEFINED = "Undefined";
    /**
     * The key CHECK_LATEST_WORKER_RECORD and the attribute LATEST_WORKER_RECORD__c differ in both
     * prefix and suffix.
     */
    public static final String CHECK_LATEST_WORKER_RECORD = "CHECK_LATEST_WORKER_RECORD";
    public static final String ATTR_LATEST_WORKER_RECORD = "LATEST_WORKER_RECORD__c";
    
    
    /**
     * These four keys are camelCase or mixed case. Lookups must use the exact casing, because map
     * and property keys compare case-sensitively.
     */
    public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";
    public static final String DEFAULT_PHONE_DEVICE = "defaultPhoneDevice";
    public static final String PRIMARY_WORK_PHONE_TYPE = "primary_Work_Phone_Type";
    public static final String PRIMARY_HOME_PHONE_TYPE = "primary_Home_Phone_Type";
    
    
    public static final String ATTRIBUTES_WITH_XPATH = "XpathAttributesMap";
    public static final String TRANSACTION_LOG_TYPE_BUSINESS_PROCESS = "Business_Process_Type";

    /**
     * Hire Employee and Onboarding make up default_future_hire_events and also appear in both
     * XPaths. A changed value here changes what those lists and paths match.
     */
    public static final String TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE = "Hire Employee";
    public static final String TRANSACTION_LOG_EVENT_TYPE_ONBOARDING = "Onboarding";

    /**
     * These two termination names appear in default_termination_events, in
     * default_future_termination_events and in both XPaths. Neither appears in
     * default_delta_events.
     */
    public static final String TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE = "Terminate Employee";
    public static final String TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT = "End Contingent Worker Contract";

    /**
     * These three names begin default_delta_events, in this order.
     */
    public static final String TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE = "Change Personal Information";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE = "Contact Information Event";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB = "Change Job";

    /**
     * EffectiveDateOffset here and pastEffectiveDateOffset below differ in initial case and
     * prefix, so they are separate keys.
     */
    public static final String EFFECTIVE_DATE_OFFSET = "EffectiveDateOffset";
    public static final String ACCOUNT_AGGREGATION_END_DATE = "acctAggregationEnd";
    public static final String INCOMPLETE = "incomplete";
    /**
     * The lower-camel excludeBenefitEligibility and Include_Benefit_Eligibility
     * (INCLUDE_BENEFIT_ELIGIBILITY) are distinct strings that differ in case, wording and
     * separator.
     */
    public static final String EXCLUDE_BENEFIT_ELIGIBILITY = "excludeBenefitEligibility";
    /**
     * The Exclude_ names here, together with EXCLUDE_SUPERVISORY_ORGANIZATION above, share one
     * pattern: a capitalised word joined to the rest by underscores, each word capitalised.
     */
    public static final String EXCLUDE_CONTINGENT_WORKERS = "Exclude_Contingent_Workers";
    public static final String EXCLUDE_EMPLOYEES = "Exclude_Employees";
    public static final String EXCLUDE_COMPANIES = "Exclude_Companies";
    public static final String EXCLUDE_COMPANY_HIERARCHIES = "Exclude_Company_Hierarchies";
    public static final String EXCLUDE_COST_CENTERS = "Exclude_Cost_Centers";
    public static final String EXCLUDE_COST_CENTER_HIERARCHIES = "Exclude_Cost_Center_Hierarchies";
    public static final String EXCLUDE_CUSTOM_ORGANIZATIONS = "Exclude_Custom_Organizations";
    public static final String EXCLUDE_LOCATION_HIERARCHIES = "Exclude_Location_Hierarchies";
    public static final String EXCLUDE_MATRIX_ORGANIZATIONS = "Exclude_Matrix_Organizations";
    public static final String EXCLUDE_ORGANIZATION_SUPPORT_ROLE_DATA = "Exclude_Organization_Support_Role_Data";
    public static final String EXCLUDE_PAY_GROUPS = "Exclude_Pay_Groups";
    public static final String EXCLUDE_REGION_HIERARCHIES = "Exclude_Region_Hierarchies";
    public static final String EXCLUDE_REGIONS = "Exclude_Regions";
    public static final String EXCLUDE_TEAMS = "Exclude_Teams";
    /**
     * The Include_ names follow the same underscore pattern as the Exclude_ ones, from
     * Include_Background_Check_Data to Include_Benefit_Eligibility.
     */
    public static final String INCLUDE_BACKGROUND_CHECK_DATA = "Include_Background_Check_Data";
    public static final String INCLUDE_ACCOUNT_PROVISIONING = "Include_Account_Provisioning";
    public static final String INCLUDE_BENEFIT_ENROLLMENTS = "Include_Benefit_Enrollments";
    public static final String INCLUDE_CAREER = "Include_Career";
    public static final String INCLUDE_COMPENSATION = "Include_Compensation";
    public static final String INCLUDE_DEVELOPMENT_ITEMS = "Include_Development_Items";
    public static final String INCLUDE_EMPLOYEE_CONTRACT_DATA = "Include_Employee_Contract_Data";
    public static final String INCLUDE_EMPLOYEE_REVIEW = "Include_Employee_Review";
    public static final String INCLUDE_EMPLOYMENT_INFORMATION = "Include_Employment_Information";
    public static final String INCLUDE_FEEDBACK_RECEIVED = "Include_Feedback_Received";
    public static final String INCLUDE_GOALS = "Include_Goals";
    public static final String INCLUDE_MANAGEMENT_CHAIN_DATA = "Include_Management_Chain_Data";
    public static final String INCLUDE_ORGANIZATIONS = "Include_Organizations";
    public static final String INCLUDE_PERSONAL_INFORMATION = "Include_Personal_Information";
    public static final String INCLUDE_QUALIFICATIONS = "Include_Qualifications";
    public static final String INCLUDE_REFERENCE = "Include_Reference";
    public static final String INCLUDE_RELATED_PERSONS = "Include_Related_Persons";
    public static final String INCLUDE_ROLES = "Include_Roles";
    public static final String INCLUDE_SKILLS = "Include_Skills";
    public static final String INCLUDE_SUCCESSION_PROFILE = "Include_Succession_Profile";
    public static final String INCLUDE_TALENT_ASSESSMENT = "Include_Talent_Assessment";
    public static final String INCLUDE_USER_ACCOUNT = "Include_User_Account";
    public static final String INCLUDE_WORKER_DOCUMENTS = "Include_Worker_Documents";
    public static final String INCLUDE_BENEFIT_ELIGIBILITY = "Include_Benefit_Eligibility";
    /**
     * The field name and its value are worded differently. Lookups use the value
     * isInactiveWorkersAllowed, and which way a true setting acts depends on the code that reads
     * it.
     */
    public static final String EXCLUDE_INACTIVE_WORKERS = "isInactiveWorkersAllowed";
    
    /**
     * The host and port names match the JDK's standard networking system properties, which its
     * built-in URL handlers read JVM-wide. The user and password names are not among those JDK
     * properties, so the JDK itself does not act on them.
     */
    public static final String HTTP_PROXYUSER = "http.proxyUser";
    public static final String HTTPS_PROXYUSER = "https.proxyUser";
    public static final String HTTP_PROXYHOST = "http.proxyHost";
    public static final String HTTPS_PROXYHOST = "https.proxyHost";
    public static final String HTTP_PROXYPORT = "http.proxyPort";
    public static final String HTTPS_PROXYPORT = "https.proxyPort";
    public static final String HTTP_PROXYPASSWORD = "http.proxyPassword";
    public static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";
    /**
     * This holds just the scheme word "https", with no colon or slashes. A comparison with a URL's
     * protocol, such as URL.getProtocol(), matches only that form.
     */
    public static final String _HTTPS = "https";

    /**
     * These keys use underscore-separated capitalised words, like the Exclude_ and Include_ names.
     */
    public static final String FUTURE_HIRE_EVENT_LIST = "Future_Hire_Events";
    public static final String FUTURE_TERMINATION_EVENT_LIST = "Future_Termination_Events";
    public static final String TERMINATION_EVENT_LIST = "Termination_Events";
    public static final String FUTURE_DATA_BUSINESS_PROCESS = "Future_Data_Business_Process";
    public static final String DELTA_AGGREGATION_EVENTS = "Delta_Aggregation_Events";
    public static final String TERMINATION_ATTRIBUTES = "Termination_Attributes";
    /**
     * The value ReferenceIDMap equals WORKDAY_REFERENCE_ID_MAP, so the two fields name one key.
     */
    public static final String REFERENCE_ID_MAP = "ReferenceIDMap";    
    /**
     * Despite the _MAP suffix, the value is Employee_Type_ID, the counterpart of
     * CONTINGENT_WORKER_TYPE_ID below.
     */
    public static final String EMPLOYEE_TYPE_ID_MAP = "Employee_Type_ID";
    public static final String CONTINGENT_WORKER_TYPE_ID = "Contingent_Worker_Type_ID";

    /**
     * These eight device attributes are the combinations of work or home with mobile, telephone,
     * pager or fax. All eight make up validPhoneAttrList.
     */
    public static final String ATTR_WORK_MOBILE = "WORK_MOBILE";
    public static final String ATTR_WORK_TELEPHONE = "WORK_TELEPHONE";
    public static final String ATTR_WORK_PAGER = "WORK_PAGER";
    public static final String ATTR_WORK_FAX = "WORK_FAX";
    public static final String ATTR_HOME_MOBILE = "HOME_MOBILE";
    public static final String ATTR_HOME_TELEPHONE = "HOME_TELEPHONE";
    public static final String ATTR_HOME_PAGER = "HOME_PAGER";
    public static final String ATTR_HOME_FAX = "HOME_FAX";
    /**
     * These four additional-contact names make up phoneList and emailList below, two each.
     */
    public static final String ATTR_ADDITIONAL_PHONE_WORK = "ADDITIONAL_PHONE_WORK";
    public static final String ATTR_ADDITIONAL_PHONE_HOME= "ADDITIONAL_PHONE_HOME";
    public static final String ATTR_ADDITIONAL_EMAIL_ADDRESS_WORK = "ADDITIONAL_EMAIL_ADDRESS_WORK";
    public static final String ATTR_ADDITIONAL_EMAIL_ADDRESS_HOME = "ADDITIONAL_EMAIL_ADDRESS_HOME";
    /**
     * EMAIL_ADDRESS has no home or work qualifier and is a separate name from EMAIL_ADDRESS_WORK.
     */
    public static final String ATTR_EMAIL_ADDRESS ="EMAIL_ADDRESS";
    public static final String ATTR_EMAIL_ADDRESS_HOME="EMAIL_ADDRESS_HOME";
    public static final String ATTR_EMAIL_ADDRESS_WORK="EMAIL_ADDRESS_WORK";
    public static final String ATTR_PHONE_WORK="PHONE_WORK"; //this is for phone work in account schema
    public static final String ATTR_PHONE_HOME="PHONE_HOME"; //this is for phone home in account schema
    public static final String ATTR_USERID = "USERID"; 

    /**
     * The caret and the backslash are regex metacharacters. Any use of them with String.split or
     * replaceAll needs Pattern.quote or escaping; "###" and "_" need neither.
     */
    public static final String WORKDAY_DELIMITER_UNDERSCORE = "_";
    public static final String WORKDAY_DELIMITER_FOR_MULTIVALUED_ATTR = "###";
    public static final String WORKDAY_DELIMITER_FOR_PHONE = "^";
    /**
     * The Java literal holds one backslash character, so length() is 1 despite the field name.
     */
    public static final String  DOUBLE_BACKSLASH = "\\";
    
    /**
     * Add and Set are capitalised. equals against "add" or "set" is false.
     */
    public static final String OPERATION_STRING_ADD = "Add";
    public static final String OPERATION_STRING_SET = "Set";
    /**
     * phoneList holds the work entry before the home entry, so a positional read of index 0 yields
     * ADDITIONAL_PHONE_WORK. emailList follows the same order.
     */
    public static final List<String> phoneList = Arrays.asList(ATTR_ADDITIONAL_PHONE_WORK, ATTR_ADDITIONAL_PHONE_HOME);
    public static final List<String> emailList = Arrays.asList(ATTR_ADDITIONAL_EMAIL_ADDRESS_WORK, ATTR_ADDITIONAL_EMAIL_ADDRESS_HOME);
    
    
    /**
     * Holds the same text as WORKDAY_INTEGRATION_SYSTEMID. WORKDAY_INTEGRATION_SYSTEM_ID has the
     * different value IntegrationSystemID, so the three similar names stand for two keys.
     */
    public static final String INTEGRATION_SYSTEM_ID = "Integration_System_ID";
    /**
     * ServerTimeZone is a key name. UTC_TIMEZONE holds "UTC", which TimeZone.getTimeZone and
     * ZoneId.of both accept as an ID.
     */
    public static final String WORKDAY_SERVER_TIMEZONE = "ServerTimeZone";
    public static final String WORKDAY_REFERENCE_ID_MAP = "ReferenceIDMap";
    
    public static final String LAST_AGGREGATION_DATE = "lastAggregationDate";
    /**
     * Past_Termination_Offset uses underscores and pastEffectiveDateOffset uses camelCase. Each
     * must be looked up in its own form.
     */
    public static final String PAST_TERMINATION_OFFSET = "Past_Termination_Offset";
    public static final String PAST_EFFECTIVE_DATE_OFFSET = "pastEffectiveDateOffset";
    public static final String UTC_TIMEZONE = "UTC";
    
    /**
     * These organization keys follow the underscore style. FetchWorkersByOrganization uses
     * CamelCase with no underscores.
     */
    public static final String ORGANIZATION_TYPE_ID = "Organization_Type_ID";
    public static final String ORGANIZATION_REFERENCE_ID = "Organization_Reference_ID";
    public static final String ORGANIZATION_PAGE_SIZE = "Organization_Page_Size";
    public static final String FETCH_WORKER_BY_ORGANIZATION = "FetchWorkersByOrganization";
   
    /**
     * These event names are used only in default_delta_events, not in either XPath.
     */
    public static final String TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME = "Change Legal Name";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE = "Change Business Title";
    public static final String TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS = "Add Retiree Status";
    public static final String TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES = "Assign Organization Roles";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER = "Change Owner";
    public static final String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR = "Assign Superior";
    /**
     * This value is upper case with underscores, unlike the neighbouring spaced names. A match
     * against it must use that exact form.
     */
    public static final String TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT = "EMERGENCY_CONTACT_EVENT";
    public static final String TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER = "Change Organization Assignments for Worker";
    
    
    /**
     * These names continue default_delta_events. Two of them, Assign Worker and Assign Workers,
     * differ by one letter, so a startsWith test on the shorter one matches both.
     */
    public static final String TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS = "Change Primary Address";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER = "Contract Contingent Worker";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT = "Create Change Order from Contingent Worker Contract";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS = "Create Primary Address";
    public static final String TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA ="Edit Worker Additional Data"; 
    public static final String TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS ="Maintain Employee Contracts";
    public static final String TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB = "End Additional Job";
    public static final String TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS = "Change Marital Status";
    public static final String TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER ="Move to New Manager"; 
    public static final String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER = "Assign Worker";
    public static final String TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING = "Move Workers Staffing";
    public static final String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS ="Assign Workers";
    public static final String TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING ="New Hire Provisioning";
    public static final String TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME ="Change Preferred Name";
    public static final String TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER ="Request Worker";
    public static final String TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION ="Submit Resignation";
    public static final String TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER ="Transfer Contingent Worker";
    public static final String TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE = "Transfer Employee";
    
    /**
     * The field name says TERMINATING but the value says TERMINATION. Lookups use the value
     * SKIP_FUTURE_TERMINATION_RECORDS.
     */
    public static final String SKIP_FUTURE_TERMINATING_RECORDS = "SKIP_FUTURE_TERMINATION_RECORDS";
    public static final String CHUNK_SIZE = "ChunkSize";

    /**
     * WORKER_TYPE_EMPLOYEE and WORKER_TYPE_CONTRACTOR repeat the values of WORKER_EMPLOYEE_TYPE
     * and WORKER_CONTINGENT_WORKER_TYPE.
     */
    public static final String WORKER_TYPE = "WORKER_TYPE";
    public static final String WORKER_TYPE_EMPLOYEE = "Employee_ID";
    public static final String WORKER_TYPE_CONTRACTOR = "Contingent_Worker_ID";
    public static final String EFFECTIVE_DATE_FOR_CONTACT_UPDATE = "Effective_Date_For_Contact_Update";

    /**
     * The four termination attributes split one moment into a date, an hour, an AM/PM marker and a
     * time zone. Only TERMINATION_DATE appears in default_termination_attributes.
     */
    public static final String ATTR_TERMINATIONDATE = "TERMINATION_DATE";
    public static final String ATTR_TERMINATION_HOUR = "TERMINATION_HOUR";
    public static final String ATTR_TERMINATION_AM_PM = "TERMINATION_AM_PM";
    public static final String ATTR_TERMINATION_TIME_ZONE = "TERMINATION_TIME_ZONE";
    
    /**
     * This holds four names: TERMINATION_DATE, LAST_DAY_OF_WORK, CONTRACT_END_DATE and
     * PRIMARY_TERMINATION_REASON, in that order.
     */
    public static final List<String> default_termination_attributes = Arrays.asList(ATTR_TERMINATIONDATE, ATTR_LAST_DAY_OF_WORK, 
                                                                                ATTR_CONTRACT_END_DATE, ATTR_PRIMARY_TERMINATION_REASON);
    /**
     * This has the same two event names in the same order as default_future_termination_events.
     * They are separate list objects, so a set() on one does not change the other.
     */
    public static final List<String> default_termination_events = Arrays.asList(TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE, 
                                                                            TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT);
    /**
     * This holds the two hire-side events, Hire Employee and Onboarding.
     */
    public static final List<String> default_future_hire_events = Arrays.asList(TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE, 
                                                                            TRANSACTION_LOG_EVENT_TYPE_ONBOARDING);
    public static final List<String> default_future_termination_events = Arrays.asList(TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE, 
                                                                                    TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT);

       
    /**
     * This holds 29 event names. It includes none of the four hire or termination events, so those
     * are handled only by the future-event lists and XPaths.
     */
    public static final List<String> default_delta_events = Arrays.asList(TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE,
                                                                        TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS,
                                                                        TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR,
                                                                        TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT,
                                                                        TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS,
                                                                        TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA,
                                                                        TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS,
                                                                        TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB,
                                                                        TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS,
                                                                        TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING,
                                                                        TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS,
                                                                        TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING,
                                                                        TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME,
                                                                        TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION,
                                                                        TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER,
                                                                        TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE);
    
    /**
     * This is an XPath union of four paths, one per event: Hire Employee, Terminate Employee,
     * Onboarding and End Contingent Worker Contract. Each selects the Business_Process_Type ID
     * under a Transaction_Log_Type_Reference whose ID equals that event name. For example, a
     * worker with a Terminate Employee log entry yields an ID node whose text is "Terminate
     * Employee". An XPath union returns nodes in document order, not branch order. The ns1 prefix
     * must be bound in the evaluator's namespace context.
     */
    public static final String FUTURE_ACTION_DEFAULT_XPATH = "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/ns1:Transaction_Log_Data/ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='" 
                                                                + TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE
                                                                + "']/ns1:ID[@ns1:type='Business_Process_Type'] | "
                                                                + "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/"
                                                                + "ns1:Transaction_Log_Data/ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='"
                                                                + TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE
                                                                + "']/ns1:ID[@ns1:type='Business_Process_Type'] |"
                                                                + "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/"
                                                                + "ns1:Transaction_Log_Data/ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='"
                                                                + TRANSACTION_LOG_EVENT_TYPE_ONBOARDING
                                                                + "']/ns1:ID[@ns1:type='Business_Process_Type'] |"
                                                                + "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/"
                                                                + "ns1:Transaction_Log_Data/ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='"
                                                                + TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT
                                                                + "']/ns1:ID[@ns1:type='Business_Process_Type']";
    
    /**
     * This is built like FUTURE_ACTION_DEFAULT_XPATH over the same four events, but the match
     * moves into a predicate on Transaction_Log_Data and the path selects that entry's
     * Transaction_Effective_Moment. For example, a log entry of type Hire Employee contributes its
     * effective moment node. With several matching entries, the nodes again come back in document
     * order.
     */
    public static final String FUTURE_DATE_DEFAULT_XPATH = "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/ns1:Transaction_Log_Data[ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='" 
                                                                + TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE
                                                                + "']]/ns1:Transaction_Effective_Moment |"
                                                                + "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/"
                                                                + "ns1:Transaction_Log_Data[ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='"
                                                                + TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE
                                                                + "']]/ns1:Transaction_Effective_Moment |"
                                                                + "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/"
                                                                + "ns1:Transaction_Log_Data[ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='"
                                                                + TRANSACTION_LOG_EVENT_TYPE_ONBOARDING
                                                                + "']]/ns1:Transaction_Effective_Moment |"
                                                                + "ns1:Worker_Data/ns1:Transaction_Log_Entry_Data/ns1:Transaction_Log_Entry/"
                                                                + "ns1:Transaction_Log_Data[ns1:Transaction_Log_Type_Reference[ns1:ID[@ns1:type='Business_Process_Type']='"
                                                                + TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT
                                                                + "']]/ns1:Transaction_Effective_Moment";
   
    /**
     * These configuration keys are short lower-case or camelCase words.
     * WORKDAY_INTEGRATION_SYSTEM_ID differs from the two Integration_System_ID constants.
     */
    public static final String WORKDAY_URL = "url";
    public static final String WORKDAY_USER= "user";
    public static final String WORKDAY_PASSWORD = "password";
    public static final String PROVISIONING_USER = "provisioningUser";
    public static final String PROVISIONING_PASSWORD = "provisioningPassword";
    public static final String WORKDAY_INTEGRATION_SYSTEM_ID = "IntegrationSystemID";
    public static final String WORKDAY_HUMAN_RESOURCE = "Human_Resources";
    public static final String WORKDAY_INTEGRATIONS = "Integrations";
    public static final String WORKDAY_PRIMARY = "Primary";
    

    /**
     * These two type-ID names use the same underscore style as Employee_ID and
     * Contingent_Worker_ID.
     */
    public static final String WORKDAY_COMMUNICATION_USAGE_TYPE_ID = "Communication_Usage_Type_ID";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_ID = "Phone_Device_Type_ID";

    /**
     * These four ID strings are the keys of phone_mapping. They are plain strings, compared as
     * text, not parsed as numbers.
     */
    public static final String WORKDAY_PHONE_DEVICE_TYPE_ID_MOBILE = "1063.1";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_ID_PAGER = "1063.6";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_ID_FAX = "1063.4";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_ID_TELEPHONE = "1063.5";

    /**
     * These four labels are the values of phone_mapping, one per ID above.
     */
    public static final String WORKDAY_PHONE_DEVICE_TYPE_MOBILE = "Mobile";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_PAGER = "Pager";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_FAX = "Fax";
    public static final String WORKDAY_PHONE_DEVICE_TYPE_TELEPHONE = "Telephone";
    
    /**
     * This is an anonymous HashMap subclass filled by an instance initializer. A lookup of
     * WORKDAY_PHONE_DEVICE_TYPE_ID_FAX returns "Fax". An ID not among the four returns null.
     * Iteration order is not defined.
     */
    public static final Map<String,String> phone_mapping =
      new HashMap<String,String>() {{
        put(WORKDAY_PHONE_DEVICE_TYPE_ID_MOBILE, WORKDAY_PHONE_DEVICE_TYPE_MOBILE);
        put(WORKDAY_PHONE_DEVICE_TYPE_ID_PAGER, WORKDAY_PHONE_DEVICE_TYPE_PAGER);
        put(WORKDAY_PHONE_DEVICE_TYPE_ID_FAX,WORKDAY_PHONE_DEVICE_TYPE_FAX);
        put(WORKDAY_PHONE_DEVICE_TYPE_ID_TELEPHONE, WORKDAY_PHONE_DEVICE_TYPE_TELEPHONE);
    }};
    
    /**
     * Unlike its neighbours, phone_extension is lower case with an underscore. Its match must use
     * that exact casing.
     */
    public static final String WORKDAY_COUNTRY_ISO_CODE = "Country_ISO_Code";
    public static final String WORKDAY_AREA_CODE = "Area_Code";
    public static final String WORKDAY_INTERNATIONAL_PHONE_CODE = "International_Phone_Code";
    public static final String WORKDAY_PHONE_NUMBER = "Phone_Number";
    public static final String WORKDAY_PHONE_EXTENSION = "phone_extension";

    public static final String WORKDAY_EMPLOYEE_ID_TYPE = "Employee_ID";
    public static final String WORKDAY_CONTINGENT_ID_TYPE = "Contingent_Worker_ID";
    /**
     * Work and Home are capitalised words, distinct from the upper-case HOME and WORK parts of
     * attribute names such as HOME_MOBILE.
     */
    public static final String WORKDAY_USAGE_TYPE_WORK = "Work";
    public static final String WORKDAY_USAGE_TYPE_HOME = "Home";
    public static final String WORKDAY_INTEGRATION_SYSTEMID = "Integration_System_ID";
        
    public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
    
    /**
     * SSL_PROTOCOL_VERSION is a key name. TLS_PROTOCOL holds a protocol name in the form
     * SSLContext.getInstance accepts. TLS_PROTOCOL is not final, so any assignment changes it for
     * every reader in the JVM.
     */
    public static final String SSL_PROTOCOL = "SSL_PROTOCOL_VERSION";
    public static String TLS_PROTOCOL="TLSv1.2";
    
    /**
     * This is the prefix used throughout both XPaths above and the Get_Workers XPaths below.
     */
    public static final String NAMESAPCE_PREFIX_NS1 = "ns1";

    /**
     * These REST keys are camelCase. The exception is access_token, which is the standard field
     * name of an OAuth 2.0 token response.
     */
    public static final String WORKDAY_IS_REST_CONFIGURED = "isRestConfigEnabled";
    public static final String WORKDAY_REST_ENDPOINT="restEndpoint";
    public static final String WORKDAY_REST_TOKEN_ENDPOINT="tokenEndpoint";
    public static final String WORKDAY_REST_AUTH_ENDPOINT="authEndpoint";
    public static final String WORKDAY_REST_CLIENT_ID="clientId";
    public static final String WORKDAY_REST_CLIENT_SECRET="clientSecret";
    public static final String WORKDAY_REST_REFRESH_TOKEN="refreshToken";
    public static final String WORKDAY_REST_ACCESS_TOKEN="access_token";
    public static final String WORKDAY_REST_OBJECT_ALIAS_MAP="restCustomObjectAliasMap";
    /**
     * These are short lower-case keys. The id, name and value keys are generic enough to clash
     * with same-named keys elsewhere in one document.
     */
    public static final String ATTR_RESPONSE_RESULT = "results";
    public static final String ATTR_RESPONSE_OBJECT = "object";
    public static final String ATTR_RESPONSE_OBJECT_ID = "id";
    public static final String ATTR_RESPONSE_OBJECT_ATTRIBUTE = "attribute";
    public static final String ATTR_RESPONSE_OBJECT_ATTRIBUTE_NAME = "name";
    public static final String ATTR_RESPONSE_OBJECT_ATTRIBUTE_VALUE = "value";
    public static final String ATTR_RESPONSE_PREFIX = "responsePrefix";
    /**
     * WD-EMPLID uses a hyphen, unlike the underscore style used elsewhere here.
     */
    public static final String ATTR_WORKER_WID = "WORKER_WID";
    public static final String WORKDAY_WD_EMPLID = "WD-EMPLID";

    
    public static final String VERSION = "version";
    /**
     * The two longer URNs start with this text but are written out in full. Changing this value
     * does not update them.
     */
    public static final String URN_COM_WORKDAY_BSVC = "urn:com.workday/bsvc";
    public static final String URN_HUMAN_RESOURCES_PORT_GET_WORKERS_INPUT="urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput";
    public static final String URN_HUMAN_RESOURCES="urn:com.workday/bsvc/Human_Resources";

    public static final String GET_WORKERS="get_Workers";
    /**
     * This is absolute from the Get_Workers_Response root, and its text() step selects the
     * Total_Pages text node. URN_HUMAN_RESOURCES_PORT_GET_WORKERS_INPUT and GET_WORKERS sit beside
     * it.
     */
    public static final String XPATH_GET_WORKERS_TOTAL_PAGES="/ns1:Get_Workers_Response/ns1:Response_Results/ns1:Total_Pages/text()";
    /**
     * This selects the Response_Data element itself, not its text.
     */
    public static final String XPATH_GET_WORKERS_RESPONSE_DATA = "/ns1:Get_Workers_Response/ns1:Response_Data";
    
    
    public static final String DISABLE_MULTIPLE_WORKER_RECORDS = "disableMultipleWorkerRecords";

    /**
     * These four strings are not final. They cannot serve as switch case labels, and any
     * assignment changes them for every reader in the JVM.
     */
    public static String AGGREGATION_OPERATION = "getObject";
    public static String READ_OPERATION = "read";
    public static String CONTACT_LIST = "contactList";
    public static String CUSTOM_ATTR_LIST = "customAttrList";
    public static final String USERID_ATTR_LIST = "userIdAttrList";
    /**
     * This is a plain array, not final. Both the reference and its four elements can be replaced
     * at run time. It holds the telephone and mobile entries for work and home, all of which are
     * also in validPhoneAttrList.
     */
    public static String[] dynamicXpathAttributes = {ATTR_WORK_TELEPHONE, ATTR_WORK_MOBILE, 
                                                        ATTR_HOME_TELEPHONE, ATTR_HOME_MOBILE};
    /**
     * The future-hire key is final, while the future-terminations key is not. Both use CamelCase
     * without separators.
     */
    public static final String ATTRIBUTE_TO_COMPARE_FUTURE_HIRE= "AttributeToCompareFutureHire";
    public static String ATTRIBUTE_TO_COMPARE_FUTURE_TERMINATIONS= "AttributeToCompareFutureTerminations";
    /**
     * This holds eight device attributes: fax, mobile, pager and telephone for home, then the same
     * four for work.
     */
    public static final List<String> validPhoneAttrList= Arrays.asList(ATTR_HOME_FAX,
                                                                        ATTR_HOME_MOBILE, ATTR_HOME_PAGER, ATTR_HOME_TELEPHONE, 
                                                                        ATTR_WORK_FAX, ATTR_WORK_MOBILE, ATTR_WORK_PAGER, 
                                                                        ATTR_WORK_TELEPHONE);
    
    
    /**
     * This holds 17 names: the eight device attributes, PHONE_HOME and PHONE_WORK, the four
     * additional phone and email names, and EMAIL_ADDRESS_HOME, EMAIL_ADDRESS and
     * EMAIL_ADDRESS_WORK. It therefore contains every entry of validPhoneAttrList, phoneList and
     * emailList.
     */
    public static final List<String> validUpdateAttr= Arrays.asList(ATTR_HOME_FAX, ATTR_HOME_MOBILE, ATTR_HOME_PAGER, ATTR_HOME_TELEPHONE, 
                                                                    ATTR_WORK_FAX, ATTR_WORK_MOBILE, ATTR_WORK_PAGER, ATTR_WORK_TELEPHONE, 
                                                                    ATTR_PHONE_HOME, ATTR_PHONE_WORK,
                                                                    ATTR_ADDITIONAL_PHONE_WORK, ATTR_ADDITIONAL_PHONE_HOME, 
                                                                    ATTR_EMAIL_ADDRESS_HOME, ATTR_ADDITIONAL_EMAIL_ADDRESS_HOME,
                                                                    ATTR_EMAIL_ADDRESS, ATTR_EMAIL_ADDRESS_WORK, ATTR_ADDITIONAL_EMAIL_ADDRESS_WORK);
    public static final String IS_PUBLIC_CONTACT_VISIBILITY = "isPublicContactVisibility";
    /**
     * This is distinct from VERSION, which holds the key name "version" rather than a value.
     */
    public static final String _version = "v24.1";
    
}
