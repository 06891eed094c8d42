/*
 * Declares the SAP HR connector's configuration keys, attribute names, remote-function and field
 * names, and JSON text fragments. Every data and provisioning call is forwarded to an internal
 * connector named by a class-name string. getObject, both iterateObjects overloads,
 * getIteratorPartitions, testConfiguration and provision each ask getRealConnector for that
 * connector and return its result unchanged, so no per-call state is kept here. The class answers
 * only the descriptive calls itself: the connector type label, the default configuration
 * attributes, and one account schema whose names come from the shared HRAttributeMapper.
 * HRAttributeMapper fills the inherited native-to-display map when init runs, pairing native codes
 * such as EMPLOYEENO with labels such as Employee Number.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Extends SAPConnector and uses its getRealConnector(String) and SNC_MODE_OFF; the constants below
 * are public static, so they can be read as SAPHRConnector.ATTR_... without an instance.
 */
public class SAPHRConnector extends SAPConnector {

    /**
     * Class-wide logger, created once when the class loads and shared by every instance.
     */
    private static Log _log = LogFactory.getLog(SAPHRConnector.class);
    /**
     * Single mapper instance shared by all connectors of this type; getDefaultSchemas asks it for
     * the identity attribute, the display attribute and the full list of attribute names, so the
     * labels HRAttributeMapper registers are the names the schema exposes.
     */
    public static final AttributeMapper ATTRIBUTE_MAPPER = new HRAttributeMapper();
    /**
     * Fully qualified class name handed to the inherited getRealConnector(String); every
     * forwarding method goes through getRealConnector() and so through this string, which means
     * moving or renaming that class requires changing it here; it is a per-instance field, not a
     * constant.
     */
    private String CONNECTOR_INTERNAL = "branobex.connector.SAPHRInternalConnector";

    /**
     * Native attribute names; most hold the same text as their field name, but a few differ, such
     * as ATTR_EMAIL and ATTR_SYSTEM_USER_NAME, so compare against the constant and not against the
     * field name's spelling.
     */
    public static final String ATTR_ACADEMICGRADE = "ACADEMICGRADE";
    public static final String ATTR_ADDRESSTYPE = "ADDRESSTYPE";
    public static final String ATTR_ADMINGROUP = "ADMINGROUP";

    public static final String ATTR_ARISTROCRATICTITLE = "ARISTROCRATICTITLE";
    public static final String ATTR_BIRTHPLACE = "BIRTHPLACE";
    public static final String ATTR_BUS_AREA = "BUS_AREA";
    public static final String ATTR_CH_ON = "CH_ON";
    public static final String ATTR_CITY = "CITY";
    public static final String ATTR_CNFRM_FLAG = "CNFRM_FLAG";
    public static final String ATTR_COMP_CODE = "COMP_CODE";
    public static final String ATTR_CONAME = "CONAME";
    public static final String ATTR_CONTRACT = "CONTRACT";
    public static final String ATTR_COSTCENTER = "COSTCENTER";

    public static final String ATTR_COUNTRY = "COUNTRY";
    public static final String ATTR_COUNTRYOFBIRTH = "COUNTRYOFBIRTH";
    public static final String ATTR_CO_AREA = "CO_AREA";
    public static final String ATTR_DATEOFBIRTH = "DATEOFBIRTH";
    public static final String ATTR_DISTRICT = "DISTRICT";
    public static final String ATTR_EGROUP = "EGROUP";
    /**
     * The only key with a hyphen; the mapper gives it the label Email.
     */
    public static final String ATTR_EMAIL = "E-mail";
    public static final String ATTR_EMPLOYEENO = "EMPLOYEENO";
    public static final String ATTR_ESUBGROUP = "ESUBGROUP";
    public static final String ATTR_FIRSTNAME = "FIRSTNAME";

    public static final String ATTR_FKBER = "FKBER";
    public static final String ATTR_FLAG1 = "FLAG1";
    public static final String ATTR_FLAG2 = "FLAG2";
    public static final String ATTR_FLAG3 = "FLAG3";
    public static final String ATTR_FLAG4 = "FLAG4";

    public static final String ATTR_FORMOFADDRESS = "FORMOFADDRESS";
    public static final String ATTR_FULLNAME = "FULLNAME";
    public static final String ATTR_FUND = "FUND";
    public static final String ATTR_FUNDS_CTR = "FUNDS_CTR";
    public static final String ATTR_GENDER = "GENDER";
    public static final String ATTR_GRANT_NBR = "GRANT_NBR";
    public static final String ATTR_HIST_FLAG = "HIST_FLAG";
    public static final String ATTR_IDNUMBER = "IDNUMBER";
    public static final String ATTR_INFOTYPE = "INFOTYPE";
    public static final String ATTR_INITIALS = "INITIALS";
    public static final String ATTR_JOB = "JOB";
    public static final String ATTR_JOBTXT = "JOBTXT";
    public static final String ATTR_KNOWNAS = "KNOWNAS";
    public static final String ATTR_LANGUAGE = "LANGUAGE";
    public static final String ATTR_LANGUAGE_ISO = "LANGUAGE_ISO";
    public static final String ATTR_LASTNAME = "LASTNAME";
    public static final String ATTR_LEG_PERSON = "LEG_PERSON";
    public static final String ATTR_LOCKINDIC = "LOCKINDIC";
    public static final String ATTR_MARITALSTATUS = "MARITALSTATUS";
    public static final String ATTR_MARITALSTATUSSINCE = "MARITALSTATUSSINCE";
    public static final String ATTR_MIDDLENAME = "MIDDLENAME";
    public static final String ATTR_NAME = "NAME";
    public static final String ATTR_NAMEATBIRTH = "NAMEATBIRTH";
    public static final String ATTR_NAMEOFADDRESSTYPE = "NAMEOFADDRESSTYPE";
    public static final String ATTR_NAMEOFCOUNTRY = "NAMEOFCOUNTRY";
    public static final String ATTR_NAMEOFCOUNTRYOFBIRTH = "NAMEOFCOUNTRYOFBIRTH";

    public static final String ATTR_NAMEOFFORMOFADDRESS = "NAMEOFFORMOFADDRESS";
    public static final String ATTR_NAMEOFGENDER = "NAMEOFGENDER";
    public static final String ATTR_NAMEOFLANGUAGE = "NAMEOFLANGUAGE";
    public static final String ATTR_NAMEOFMARITALSTATUS = "NAMEOFMARITALSTATUS";
    public static final String ATTR_NAMEOFNATIONALITY = "NAMEOFNATIONALITY";
    public static final String ATTR_NAMEOFRELIGION = "NAMEOFRELIGION";
    public static final String ATTR_NAMEOFSECONDNATIONALITY = "NAMEOFSECONDNATIONALITY";
    public static final String ATTR_NAMEOFSTATE = "NAMEOFSTATE";
    public static final String ATTR_NAMEOFSTATEOFBIRTH = "NAMEOFSTATEOFBIRTH";
    public static final String ATTR_NAMEOFTHIRDNATIONALITY = "NAMEOFTHIRDNATIONALITY";

    public static final String ATTR_NAME_FORMAT_INDICATOR = "NAME_FORMAT_INDICATOR";
    public static final String ATTR_NATIONALITY = "NATIONALITY";
    public static final String ATTR_NUMBEROFCHILDREN = "NUMBEROFCHILDREN";
    public static final String ATTR_OBJECTID = "OBJECTID";
    public static final String ATTR_OBJECTTYPE = "OBJECTTYPE";
    public static final String ATTR_ORGTXT = "ORGTXT";
    public static final String ATTR_ORG_KEY = "ORG_KEY";
    public static final String ATTR_ORG_UNIT = "ORG_UNIT";
    public static final String ATTR_PAYAREA = "PAYAREA";
    public static final String ATTR_PAYR_ADMIN = "PAYR_ADMIN";
    public static final String ATTR_PERNO = "PERNO";
    public static final String ATTR_PERS_ADMIN = "PERS_ADMIN";
    public static final String ATTR_PERS_AREA = "PERS_AREA";
    public static final String ATTR_POSITION = "POSITION";
    public static final String ATTR_POSTALCODECITY = "POSTALCODECITY";

    public static final String ATTR_POSTXT = "POSTXT";
    public static final String ATTR_P_SUBAREA = "P_SUBAREA";
    public static final String ATTR_REASON = "REASON";
    public static final String ATTR_RECORDNR = "RECORDNR";
    public static final String ATTR_REF_FLAG = "REF_FLAG";
    public static final String ATTR_RELIGION = "RELIGION";
    public static final String ATTR_RESERVED1 = "RESERVED1";
    public static final String ATTR_RESERVED2 = "RESERVED2";

    public static final String ATTR_SCNDADDRESSLINE = "SCNDADDRESSLINE";
    public static final String ATTR_SCREENCTRL = "SCREENCTRL";
    public static final String ATTR_SECONDACADGRADE = "SECONDACADGRADE";
    public static final String ATTR_SECONDNAME = "SECONDNAME";
    public static final String ATTR_SECONDNAMEPREFIX = "SECONDNAMEPREFIX";
    public static final String ATTR_SECONDNATIONALITY = "SECONDNATIONALITY";

    public static final String ATTR_SEQNO = "SEQNO";
    public static final String ATTR_SORT_NAME = "SORT_NAME";
    public static final String ATTR_STATE = "STATE";

    /**
     * The mapper exposes these as STAT2_Current, STAT2_Next, STAT2_Next_Start_Date and Effective
     * Dates, keeping the underscores in the first three labels.
     */
    public static final String ATTR_STAT2_CURRENT = "STAT2_CURRENT";
    public static final String ATTR_STAT2_NEXT = "STAT2_NEXT";
    public static final String ATTR_STAT2_NEXT_START_DATE = "STAT2_NEXT_START_DATE";
    public static final String ATTR_EFFECTIVE_DATES = "EFFECTIVE_DATES";

    public static final String ATTR_STATEOFBIRTH = "STATEOFBIRTH";
    public static final String ATTR_STREETANDHOUSENO = "STREETANDHOUSENO";
    public static final String ATTR_SUBTYPE = "SUBTYPE";
    public static final String ATTR_SUPERVISOR = "SUPERVISOR";
    public static final String ATTR_SURNAMEPREFIX = "SURNAMEPREFIX";
    /**
     * These two hold descriptive phrases instead of short codes; the mapper reuses the first
     * unchanged as its label and maps the second to Telephone.
     */
    public static final String ATTR_SYSTEM_USER_NAME = "System user name (SY-UNAME)";
    public static final String ATTR_TELEPHONENUMBER = "First telephone number at work";
    public static final String ATTR_TEXTFLAG = "TEXTFLAG";

    public static final String ATTR_THIRDNATIONALITY = "THIRDNATIONALITY";
    public static final String ATTR_TIME_ADMIN = "TIME_ADMIN";
    public static final String ATTR_VALIDBEGIN = "VALIDBEGIN";
    public static final String ATTR_VALIDEND = "VALIDEND";
    public static final String ATTR_COMPNAME = "COMP_NAME";

    /**
     * Fixed text returned by getConnectorType, the same for every application.
     */
    public static final String CONNECTOR_TYPE = "SAP HR Connector";

    /**
     * Configuration key names; searching is set by a field key plus a strings key, and a second
     * field and strings pair appears under the additional-search keys.
     */
    public static final String CONFIG_SEARCH = "enableSearching";
    public static final String CONFIG_SEARCH_FIELD = "searchField";
    public static final String CONFIG_SEARCH_STRINGS = "searchStrings";

    public static final String CONFIG_TIME_INTERVAL_LOW = "intervalStartDate";
    public static final String CONFIG_TIME_INTERVAL_HIGH = "intervalEndDate";

    public static final String CONFIG_DISABLE_SUPERVISOR_CACHE = "disableSupervisorCache";
    public static final String CONFIG_INCLUDE_TERMINATED = "includeTerminatedEmployees";

    public static final String CONFIG_WITHDRAWN_RECORDS = "noWithdrawnRecords";
    public static final String CONFIG_INACTIVE_RECORDS = "noInactiveRecords";
    public static final String CONFIG_RETIRED_RECORDS = "noRetiredRecords";

    public static final String CONFIG_MAX_NO_OF_USERS_PER_PARTITION = "maxCountOfUsersPerPartition";
    public static final String CONFIG_PARTITION_EMPLOYEES = "EmployeesPartition";

    public static final String CONFIG_SEARCH_ADDITIONAL_FIELD = "searchAdditionalField";
    public static final String CONFIG_SEARCH_ADDITIONAL_STRINGS = "searchAdditionalStrings";

    /**
     * getDefaultAttributes offers terminationOffset and futureOffset, both starting from
     * CONFIG_OFFSET_DEFAULT_VALUE.
     */
    public static final String CONFIG_INACTIVE_OFFSET = "terminationOffset";
    public static final String CONFIG_INACTIVE_AGGREGATION_END_DATE = "acctAggregationEnd";

    /**
     * Fragments for building JSON text by concatenation; each fragment ends just inside an opening
     * quote so a value follows directly, for example JSON_ACTION_TYPE, a code X,
     * JSON_ACTION_TYPE_NAME and a name Y give { "ActionTypeCode" : "X", "ActionTypeName": "Y".
     */
    public static final String JSON_ACTIONS_HEADER = "Actions";
    public static final String JSON_ACTION_TYPE = "{ \"ActionTypeCode\" : \"";
    public static final String JSON_ACTION_TYPE_NAME = "\", \"ActionTypeName\": \"";
    public static final String JSON_ACTION_REASON = "\", \"ReasonCode\" : \"";
    public static final String JSON_ACTION_REASON_NAME = "\", \"ReasonTypeText\": \"";
    public static final String JSON_ACTION_START_DATE = "\", \"ActionStartDate\" : \"";
    public static final String JSON_ACTION_END_DATE = "\", \"ActionEndDate\" : \"";
    /**
     * Closing pieces: JSON_ELEMENT_SEPARATOR closes a value and its object and adds a comma,
     * JSON_ARRAY_END_TAG closes an array and continues the enclosing object, and JSON_END_TAG
     * closes both the array and the enclosing object.
     */
    public static final String JSON_START_TAG = " { \"";
    public static final String JSON_END_TAG = " ] } ";
    public static final String JSON_ARRAY_END_TAG = " ] , ";
    public static final String JSON_ELEMENT_SEPARATOR = "\" } ,";
    public static final String COMMA = ",";

    /**
     * Elements here have another shape: JSON_EFFECTIVE_DATE, a date D, JSON_ATTRIBUTE_SEPARATOR, a
     * key K, JSON_SEPARATOR, a value V and JSON_ELEMENT_SEPARATOR give { "EffectiveDate" : "D" ,
     * "K" :"V" } ,; unlike JSON_SUPERVISOR_HEADER, JSON_LASTNAME_HEADER is a bare word with no
     * quotes or bracket.
     */
    public static final String JSON_SUPERVISOR_HEADER = " \"SupervisorChanges\" : [";
    public static final String JSON_LASTNAME_HEADER = "LastNameChanges";
    public static final String JSON_EFFECTIVE_DATE = "{ \"EffectiveDate\" : \"";
    public static final String JSON_ATTRIBUTE_SEPARATOR = "\" , \"";
    public static final String JSON_SEPARATOR = "\" :\"";
    public static final String SINGLE_QUOTE = "'";

    public static final String CONFIG_FUTURE_OFFSET = "futureOffset";

    /**
     * Offsets are kept as strings like every configuration value here; of these,
     * getDefaultAttributes uses only CONFIG_OFFSET_DEFAULT_VALUE.
     */
    public static final String CONFIG_GENERIC_INCLUDE_ALL_OFFSET_VALUE = "-1";

    public static final String CONFIG_UPGRADE_INCLUDE_OFFSET_DEFAULT_VALUE = "120";
    /**
     * ATTR_NULL_VALUE is a real null while NULL_CHARACTER is the four-letter text Null; they never
     * compare equal, and calling a method on ATTR_NULL_VALUE throws NullPointerException.
     */
    public static final String ATTR_NULL_VALUE = null;
    public static final String NULL_CHARACTER = "Null";
    public static final String CONFIG_GENERIC_OFFSET_DEFAULT_VALUE = "0";
    public static final String CONFIG_OFFSET_DEFAULT_VALUE = "30";

    public static final String CONFIG_SEARCH_CUSTOM_DATE = "searchCustomDate";
    public static final String CONFIG_ACTION_TYPE = "Infotype0000";

    public static final String CONFIG_ACTION_TYPE_JSON = "Infotype0000JSON";


    public static final String CONFIG_IS_DELTA = "deltaAggregation";

    // search options

    public static final String SEARCH_LAST_NAME = "LastName";
    /**
     * Several of these search labels equal display labels set in HRAttributeMapper, namely
     * LastName, FirstName, Org Unit, Job Description, Position, Cost Center and Telephone;
     * renaming a label there does not change these strings.
     */
    public static final String SEARCH_FIRST_NAME = "FirstName";
    public static final String SEARCH_ORGANIZATION = "Org Unit";
    public static final String SEARCH_JOB = "Job Description";
    public static final String SEARCH_POSITION = "Position";
    public static final String SEARCH_COSTCENTER = "Cost Center";
    public static final String SEARCH_BUILDING = "building";
    public static final String SEARCH_ROOM = "room";
    public static final String SEARCH_TEL1 = "Telephone";
    public static final String SEARCH_TEL2 = "telephone2";
    public static final String SEARCH_DATE = "Date";

    public static final String TABLE_DELIMITER = "DELIMITER";

    // publication facility
    public static final String CONFIG_BACKUP_DAYS = "backupDays";
    /**
     * Each of these seven keys lines up by name with a DEFAULT_ value and a CONST_ request field
     * below, for example backupDays with DEFAULT_BKK_DAYS and DAYS_FOR_BACKUP.
     */
    public static final String CONFIG_VARIANT = "variant";
    public static final String CONFIG_RECEIVER_PORT = "receiverPort";
    public static final String CONFIG_RECEIVER_PARTNER_NUMBER = "partnerType";
    public static final String CONFIG_DO_LOG  = "bapidolog";
    public static final String CONFIG_SLEEP_SECONDS  = "sleep_seconds";
    public static final String CONFIG_LOGICAL_FILE = "logical_file";

    /**
     * Defaults are strings, numeric ones included, such as 10 for backup days and 1 for sleep
     * seconds; DEFAULT_VARIANT and DEFAULT_RECEIVER_PORT hold the same text.
     */
    public static final String DEFAULT_BKK_DAYS = "10";
    public static final String DEFAULT_VARIANT = "IIQ_HR";
    public static final String DEFAULT_RECEIVER_PORT = "IIQ_HR";
    public static final String DEFAULT_PARTNER_NUMBER = "IIQ_LGSYS";
    public static final String DEFAULT_DO_LOG  = "N";
    public static final String DEFAULT_SLEEP_SECONDS = "1";
    public static final String DEFAULT_LOGICAL_FILE = "/SAILPOIN/LOGICAL_FILE";

    // constants to refer to bapi request parameter fields
    public static final String CONST_LOGICAL_FILE = "LOGICAL_FILE";
    public static final String CONST_DAYS_FOR_BACKUP = "DAYS_FOR_BACKUP";
    public static final String CONST_VARIANT = "VARIANT";
    public static final String CONST_P_RCVPOR = "P_RCVPOR";
    public static final String CONST_P_RCVPRN = "P_RCVPRN";
    public static final String CONST_DO_LOG = "DO_LOG";
    public static final String CONST_SLEEP_SECONDS = "SLEEP_SECONDS";

    // constants to refer to bapi return param fields
    public static final String CONST_EMPLOYEES = "EMPLOYEES";
    public static final String CONST_FILES_TO_BCK = "FILES_TO_BCK";
    public static final String CONST_FILE = "FILE";

    // others
    public static final String CONST_PERNR = "PERNR";
    public static final String CONST_VORNA = "VORNA";
    public static final String CONST_MIDNM = "MIDNM";
    public static final String CONST_TITEL = "TITEL";
    public static final String CONST_NATIO = "NATIO";
    public static final String CONST_SPRSL = "SPRSL";
    public static final String CONST_PERID = "PERID";
    public static final String CONST_GBLND = "GBLND";
    public static final String CONST_GBDEP = "GBDEP";
    public static final String CONST_GBORT = "GBORT";
    public static final String CONST_BEGDA = "BEGDA";
    public static final String CONST_ENDDA = "ENDDA";
    public static final String CONST_NAME2 = "NAME2";


    public static final String ATTR_SEARCH_DATE = "SEARCH_DATE";
    public static final String ATTR_DATE = "DATE";
    public static final String ADD_DATE = "+";
    public static final String ATT_START_OBJECT = "startObject";
    public static final String ATT_END_OBJECT = "endObject";
    public static final String MINUS_DATE = "-";

    public static final String USER_ACTIONS_INFO_TABLE = "PA0000";
    public static final String DISABLE_ORG_DATA = "disableOrgData";
    public static final String DISABLE_ADDRS_DATA = "disableAddressData";
    public static final String DISABLE_PERS_DATA = "disablePersonalData";
    public static final String DISABLE_COMM_DATA = "disableCommData";
    public static final String DISABLE_CMPNY_DATA = "disableCompanyData";
    /**
     * FUTURE_DATE and NO_DATE share a four-two-two digit layout with hyphens; NO_DATE is all zeros
     * and is not a real calendar date, so it cannot be parsed as one.
     */
    public static final String FUTURE_DATE = "9999-12-31";

    /**
     * Remote function names, each listed ahead of the parameter and table names placed with it,
     * such as EMPLOYEE_ID, DATE, RETURN and ORG_ASSIGNMENT after BAPI_EMPLOYEE_GETDATA.
     */
    public static final String BAPI_EMPLOYEE_GETDATA = "BAPI_EMPLOYEE_GETDATA";
    public static final String EMPLOYEE_ID ="EMPLOYEE_ID";
    /**
     * Holds the same text as ATTR_DATE, so the two compare equal.
     */
    public static final String DATE ="DATE";
    public static final String RETURN ="RETURN";
    public static final String ORG_ASSIGNMENT = "ORG_ASSIGNMENT";

    public static final String BAPI_ADDRESSEMPGETDETAILEDLIST = "BAPI_ADDRESSEMPGETDETAILEDLIST";
    public static final String EMPLOYEENUMBER ="EMPLOYEENUMBER";
    public static final String TIMEINTERVALLOW ="TIMEINTERVALLOW";
    public static final String ADDRESS ="ADDRESS";
    public static final String PERSONALDATAKEY ="PERSONALDATAKEY";
    public static final String VALIDITYBEGIN ="VALIDITYBEGIN";
    public static final String VALIDITYEND ="VALIDITYEND";
    public static final String NO_DATE ="0000-00-00";

    public static final String GBDAT ="GBDAT";

    public static final String TIMEINTERVALHIGH ="TIMEINTERVALHIGH";

    public static final String NAMEOFCOMMTYPE ="NAMEOFCOMMTYPE";

    public static final String COMMUNICATION ="COMMUNICATION";

    public static final String ID ="ID";
    public static final String BAPI_PERSDATA_GETLIST = "BAPI_PERSDATA_GETLIST";
    public static final String BAPI_PERSDATA_GETDETAIL = "BAPI_PERSDATA_GETDETAIL";
    public static final String BAPI_EMPLCOMM_GETDETAILEDLIST = "BAPI_EMPLCOMM_GETDETAILEDLIST";
    public static final String BAPI_COMPANYCODE_GETDETAIL = "BAPI_COMPANYCODE_GETDETAIL";
    /**
     * Message codes kept as strings so the leading zeros of 009 survive; compare them with equals,
     * not as numbers.
     */
    public static final String ALLOW_ERROR_009 = "009";
    public static final String ERROR_PG251 = "PG251";
    public static final String ERROR_PG252 = "PG252";

    /**
     * STAT2 values are one-character strings, not ints, so they match only by text comparison.
     */
    public static final String STAT2 = "STAT2";
    public static final String STAT2_VAL3 = "3";
    public static final String STAT2_VAL1 = "1";
    public static final String STAT2_VAL2 = "2";
    public static final String STAT2_VAL0 = "0";
    /**
     * Already carries its own single quotes around P, so it is a complete condition as written.
     */
    public static final String FILTER_PERSON = "SCLAS = 'P'";

    /**
     * Readable status labels kept apart from the coded STAT2 values above; nothing in this class
     * links a code to a label.
     */
    public static final String STAT2_ACTIVE = "Active";
    public static final String STAT2_INACTIVE = "Inactive";
    public static final String ACTION_START_DATE = "BEGDA";
    public static final String ACTION_END_DATE = "ENDDA";
    /**
     * The only int constant in the class; every other constant is a String.
     */
    public static final int LENGHT_TWO = 2;
    public static final String FUTURE = "FUTURE" ;
    /**
     * Native field names given readable Java names; COMP_NAME further down holds the same text as
     * ATTR_COMPNAME.
     */
    public static final String LAST_NAME = "NACHN";
    public static final String DESCRIPTION = "STEXT";
    public static final String ORG_UNIT = "ORGEH";
    public static final String RELATED_OBJECT_ID = "SOBID";
    public static final String ORG_KEY = "VDSK1";
    public static final String PAY_AREA = "ABKRS";
    public static final String PAYROLE_ADMIN = "SACHA";
    public static final String PERS_ADMIN = "SACHP";
    public static final String PERS_AREA = "WERKS";
    public static final String POSTION = "PLANS";
    public static final String BUSINESS_AREA = "GSBER";
    public static final String COMP_CODE = "BUKRS";
    public static final String COST_CENTER = "KOSTL";
    public static final String E_GROUP = "PERSG";
    public static final String SUB_E_GROUP = "PERSK";
    public static final String JOB = "STELL";
    public static final String LEG_PERSON = "JUPER";
    public static final String ENAME = "ENAME";
    public static final String P_SUBA_AREA = "BTRTL";
    public static final String CONTRACT = "ANSVH";
    public static final String TIME_ADMIN = "SACHZ";
    public static final String CHANGED_BY = "UNAME";
    public static final String ADMIN_GROUP = "SBMOD";
    public static final String CONTL_AREA = "KOKRS";
    public static final String COMPANYCODE_ID = "COMPANYCODEID";
    public static final String COMPANYCODE_DETAIL = "COMPANYCODE_DETAIL";
    public static final String COMP_NAME = "COMP_NAME";

    /**
     * Only passes the application to SAPConnector; no call to getRealConnector happens here, the
     * first forwarding method makes it.
     */
    public SAPHRConnector(Application application) {
        super(application);
    }

    @Override
    public String getConnectorType() {
        return (CONNECTOR_TYPE);
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls;
     * entries come as connection settings, then SNC mode, then the two offsets.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        // The fourth constructor argument is true for host, clientNumber, systemID, clientLanguage
        // and jco.client.snc_mode and false for user, password and both offsets; clientNumber,
        // systemID and clientLanguage also get a fifth argument, 001, 00 and EN.
        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING,"SAP Server",true));
        config.add(new AttributeDefinition("user",AttributeDefinition.TYPE_STRING,"SAP Administrator",false));
        // Only this entry uses TYPE_SECRET; every other entry is TYPE_STRING, including the
        // offsets, which are numbers written as text.
        config.add(new AttributeDefinition("password",AttributeDefinition.TYPE_SECRET,"Password for SAP Administrator",false));
        config.add(new AttributeDefinition("clientNumber",AttributeDefinition.TYPE_STRING,"Client Number",true,"001"));
        config.add(new AttributeDefinition("systemID",AttributeDefinition.TYPE_STRING,"System Number",true,"00"));
        config.add(new AttributeDefinition("clientLanguage",AttributeDefinition.TYPE_STRING,"Client Language",true,"EN"));
        // router uses the three-argument form, with no fourth or fifth argument.
        config.add(new AttributeDefinition("router",AttributeDefinition.TYPE_STRING,"SAP ROUTER") );
        // Starts from the inherited SNC_MODE_OFF value; its key keeps the dotted jco.client
        // prefix, unlike the other keys.
        config.add(new AttributeDefinition("jco.client.snc_mode", AttributeDefinition.TYPE_STRING, "SAP SNC setting is disabled", true, SNC_MODE_OFF));
        // Both offsets start at CONFIG_OFFSET_DEFAULT_VALUE, 30, not at
        // CONFIG_GENERIC_OFFSET_DEFAULT_VALUE, 0.
        config.add(new AttributeDefinition(CONFIG_INACTIVE_OFFSET, AttributeDefinition.TYPE_STRING, "Inactive Employees Days Offset",false,CONFIG_OFFSET_DEFAULT_VALUE));

        config.add(new AttributeDefinition(CONFIG_FUTURE_OFFSET, AttributeDefinition.TYPE_STRING, "Offset for future data",false,CONFIG_OFFSET_DEFAULT_VALUE));

        return config;
    }

    /////////////////////////////////
    // Real connector helper methods
    /////////////////////////////////
    private Connector getRealConnector() throws ConnectorException {
        // Looks up the internal connector by CONNECTOR_INTERNAL on every call; a failure there
        // reaches callers as ConnectorException, the only exception declared here.
        return (getRealConnector(CONNECTOR_INTERNAL));
    }

    ////////////////////
    // Connector methods
    ////////////////////
    @Override
    public ResourceObject getObject(String objectType, String objectId, Map<String, Object> attributes)
            throws SchemaNotDefinedException, ObjectNotFoundException,
            ConnectionFailedException, ConnectorException {
        // Returns exactly what the internal connector returns, null included; its declared
        // exceptions pass through because nothing here catches them.
        ResourceObject object = getRealConnector().getObject(objectType,objectId,attributes);
        return (object);
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        // The filter and options map are forwarded untouched, so their meaning is decided entirely
        // by the internal connector.
        CloseableIterator<ResourceObject> iter = getRealConnector().iterateObjects(objectType,filter,options);
        return (iter);
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        // A partition is passed straight through, so it has to be one the internal connector can
        // read, such as one it produced in getIteratorPartitions.
        CloseableIterator<ResourceObject> iter = getRealConnector().iterateObjects(partition);
        return (iter);
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount,
                                                 Filter filter, Map<String, Object> ops) throws ConnectorException
    {
        // suggestedPartitionCount is forwarded as is; this class puts no bound on it or on the
        // size of the returned list.
        List<Partition> result = getRealConnector().getIteratorPartitions(objectType,suggestedPartitionCount,filter,ops);
        return (result);
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemaList;
        Schema userSchema;

        schemaList = new ArrayList<>();
        // Builds one fresh schema per call, created with the arguments account and User; the list
        // holds only this schema.
        userSchema = new Schema("account", "User");
        // Identity and display attributes are set to display labels, not native codes; the map
        // built below pairs EMPLOYEENO with Employee Number and NAME with Name, so editing those
        // labels changes which attributes these become.
        userSchema.setIdentityAttribute(ATTRIBUTE_MAPPER.getDisplayName(ATTR_EMPLOYEENO));
        userSchema.setDisplayAttribute(ATTRIBUTE_MAPPER.getDisplayName(ATTR_NAME));
        // Every name that getDisplayNames returns is declared with type string; no attribute gets
        // another type here.
        for (String attr : ATTRIBUTE_MAPPER.getDisplayNames()) userSchema.addAttributeDefinition(attr,"string");
        schemaList.add(userSchema);

        return (schemaList);
    }
    /**
     * This is the default test for testing the configuration
     * of the connector.
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        // The check runs entirely in the internal connector, and its ConnectionFailedException or
        // ConnectorException reaches the caller unchanged.
        getRealConnector().testConfiguration();
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        // The plan is forwarded without being checked or changed, and the result and any
        // GeneralException come straight from the internal connector.
        return getRealConnector().provision(plan);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // ATTRIBUTE MAPPER
    //
    ///////////////////////////////////////////////////////////////////////////
    public static class HRAttributeMapper extends AttributeMapper {
        /**
         * Only runs the AttributeMapper constructor; the native-to-display map is filled by init,
         * not here.
         */
        public HRAttributeMapper() {
            super();
        }

        @Override
        public void init() {
            // init does nothing but rebuild the display map, so each call replaces the previous
            // map with a new one.
            buildNativeToDisplay();
        }

        private void buildNativeToDisplay() {
            // Starts from a new HashMap on every build, so entries from an earlier build do not
            // linger; every key below is distinct, so no later put overwrites an earlier label.
            _nativeToDisplay = new HashMap<>();
            // Only some native names get a label: CH_ON, CNFRM_FLAG, FKBER, FLAG1 to FLAG4, SEQNO,
            // VALIDBEGIN, VALIDEND and several others have no entry, so this map holds nothing for
            // them.
            _nativeToDisplay.put(ATTR_ACADEMICGRADE, "Academic Grade");
            _nativeToDisplay.put(ATTR_ADDRESSTYPE, "Address Type Code");
            _nativeToDisplay.put(ATTR_ADMINGROUP, "Admin Group");
            _nativeToDisplay.put(ATTR_ARISTROCRATICTITLE, "Aristrocratic Title");
            _nativeToDisplay.put(ATTR_BIRTHPLACE, "Birth Place");
            _nativeToDisplay.put(ATTR_BUS_AREA, "Business Area");
            _nativeToDisplay.put(ATTR_CITY,"City");
            _nativeToDisplay.put(ATTR_COMP_CODE, "Comp Code");
            _nativeToDisplay.put(ATTR_CONAME, "Care Of");
            _nativeToDisplay.put(ATTR_CONTRACT,"Contract");
            _nativeToDisplay.put(ATTR_COSTCENTER, "Cost Center");
            _nativeToDisplay.put(ATTR_COUNTRY, "Country Code");
            _nativeToDisplay.put(ATTR_COUNTRYOFBIRTH, "Country of Birth Code");
            _nativeToDisplay.put(ATTR_CO_AREA,"Co Area");
            _nativeToDisplay.put(ATTR_DATEOFBIRTH, "Birth Date");
            _nativeToDisplay.put(ATTR_DISTRICT, "District");
            _nativeToDisplay.put(ATTR_EGROUP, "E Group");
            _nativeToDisplay.put(ATTR_EMAIL, "Email");
            _nativeToDisplay.put(ATTR_EMPLOYEENO, "Employee Number");
            _nativeToDisplay.put(ATTR_ESUBGROUP, "Sub E Group");
            // Name labels such as FirstName, LastName and MiddleName have no space, unlike most
            // labels, and equal the search option strings above.
            _nativeToDisplay.put(ATTR_FIRSTNAME, "FirstName");
            _nativeToDisplay.put(ATTR_FORMOFADDRESS, "Form of Address");
            _nativeToDisplay.put(ATTR_FULLNAME, "FullName");
            _nativeToDisplay.put(ATTR_FUND, "Fund");
            _nativeToDisplay.put(ATTR_FUNDS_CTR, "Funds Center");
            _nativeToDisplay.put(ATTR_GENDER, "Gender Code");
            _nativeToDisplay.put(ATTR_IDNUMBER, "Id Number");
            _nativeToDisplay.put(ATTR_INITIALS, "Initials");
            _nativeToDisplay.put(ATTR_JOB, "Job");
            _nativeToDisplay.put(ATTR_JOBTXT, "Job Description");
            _nativeToDisplay.put(ATTR_KNOWNAS, "Known As");
            _nativeToDisplay.put(ATTR_LANGUAGE, "Language Code");
            _nativeToDisplay.put(ATTR_LANGUAGE_ISO,"Language ISO");
            _nativeToDisplay.put(ATTR_LASTNAME, "LastName");
            _nativeToDisplay.put(ATTR_LEG_PERSON, "LegPerson");
            _nativeToDisplay.put(ATTR_MARITALSTATUS, "Marital Status Code");
            _nativeToDisplay.put(ATTR_MARITALSTATUSSINCE, "Marital Status Since");
            _nativeToDisplay.put(ATTR_MIDDLENAME, "MiddleName");
            _nativeToDisplay.put(ATTR_NAME, "Name");
            _nativeToDisplay.put(ATTR_NAMEATBIRTH, "Birth Name");
            _nativeToDisplay.put(ATTR_NAMEOFADDRESSTYPE, "Address Type");
            _nativeToDisplay.put(ATTR_NAMEOFCOUNTRY, "Country");
            _nativeToDisplay.put(ATTR_NAMEOFCOUNTRYOFBIRTH,"Country of Birth");
            _nativeToDisplay.put(ATTR_NAMEOFFORMOFADDRESS, "Title");
            _nativeToDisplay.put(ATTR_NAMEOFGENDER, "Gender");
            _nativeToDisplay.put(ATTR_NAMEOFLANGUAGE, "Language");
            _nativeToDisplay.put(ATTR_NAMEOFMARITALSTATUS, "MaritalStatus");
            _nativeToDisplay.put(ATTR_NAMEOFNATIONALITY, "Nationality");
            _nativeToDisplay.put(ATTR_NAMEOFRELIGION, "Religion");
            _nativeToDisplay.put(ATTR_NAMEOFSECONDNATIONALITY,"Second Nationality");
            _nativeToDisplay.put(ATTR_NAMEOFSTATE, "State");
            _nativeToDisplay.put(ATTR_NAMEOFSTATEOFBIRTH,"Name State of Birth");
            _nativeToDisplay.put(ATTR_NAMEOFTHIRDNATIONALITY,"Name Third Nationality");
            _nativeToDisplay.put(ATTR_NAME_FORMAT_INDICATOR,"Name Format Indicator");
            _nativeToDisplay.put(ATTR_NATIONALITY, "Nationality Code");
            _nativeToDisplay.put(ATTR_NUMBEROFCHILDREN,"Number of Children");
            _nativeToDisplay.put(ATTR_ORGTXT, "Organization Description");
            _nativeToDisplay.put(ATTR_ORG_KEY, "Org Key");
            _nativeToDisplay.put(ATTR_ORG_UNIT, "Org Unit");
            _nativeToDisplay.put(ATTR_PAYAREA,"Payarea");
            _nativeToDisplay.put(ATTR_PAYR_ADMIN, "Payrole Admin");
            _nativeToDisplay.put(ATTR_PERNO, "Personal Number");
            _nativeToDisplay.put(ATTR_PERS_ADMIN, "Personal Admin");
            _nativeToDisplay.put(ATTR_PERS_AREA, "Personal Area");
            _nativeToDisplay.put(ATTR_POSITION, "Position");
            _nativeToDisplay.put(ATTR_POSTALCODECITY,"Zip Code");
            _nativeToDisplay.put(ATTR_POSTXT, "Position Description");
            _nativeToDisplay.put(ATTR_P_SUBAREA,"P subArea");
            _nativeToDisplay.put(ATTR_REASON, "Reason Code");
            _nativeToDisplay.put(ATTR_RELIGION,"Religion Code");
            _nativeToDisplay.put(ATTR_SCNDADDRESSLINE, "Second Address Line");
            _nativeToDisplay.put(ATTR_SECONDACADGRADE, "Second Academic Grade");
            _nativeToDisplay.put(ATTR_SECONDNAME, "SecondName");
            _nativeToDisplay.put(ATTR_SECONDNAMEPREFIX,"Second Name Prefix");
            _nativeToDisplay.put(ATTR_SECONDNATIONALITY,"Second Nationality Code");
            _nativeToDisplay.put(ATTR_STAT2_CURRENT,"STAT2_Current");
            _nativeToDisplay.put(ATTR_STAT2_NEXT, "STAT2_Next");
            _nativeToDisplay.put(ATTR_STAT2_NEXT_START_DATE,"STAT2_Next_Start_Date");
            _nativeToDisplay.put(ATTR_EFFECTIVE_DATES,"Effective Dates");
            _nativeToDisplay.put(ATTR_STATE, "State Abreviation");
            _nativeToDisplay.put(ATTR_STATEOFBIRTH,"State of Birth");
            // STREETANDHOUSENO is labelled Address; the separate ADDRESS constant holds different
            // text and is not a key in this map.
            _nativeToDisplay.put(ATTR_STREETANDHOUSENO,"Address");
            _nativeToDisplay.put(ATTR_SUPERVISOR,"Supervisor");
            _nativeToDisplay.put(ATTR_SURNAMEPREFIX,"Surname Prefix");
            // The only entry whose label equals its key, so this attribute shows the same text in
            // both forms.
            _nativeToDisplay.put(ATTR_SYSTEM_USER_NAME, ATTR_SYSTEM_USER_NAME);
            _nativeToDisplay.put(ATTR_TELEPHONENUMBER, "Telephone");
            _nativeToDisplay.put(ATTR_THIRDNATIONALITY,"Third Nationality");
            _nativeToDisplay.put(ATTR_TIME_ADMIN,"Time Admin");
            // Keyed by ATTR_COMPNAME, but COMP_NAME holds the same text, so a HashMap lookup with
            // either constant returns Company Name.
            _nativeToDisplay.put(ATTR_COMPNAME,"Company Name");

        }
    } // class HRAttributeMapper
}
