/*
 * Reads and writes employee records through a NetSuite SOAP port and converts them to and from
 * flat attribute maps keyed by the ATTR_ constants. setConnectionPort must supply the port before
 * any server call. iterateEmployees pages through an all-employee search: page 1 starts the search
 * and later pages continue it by search id. Each employee is filed either as an account map or as
 * role entries, in maps owned by the NetsuiteConnector. refreshEmployee and the fetch and read
 * methods load single records, while setEmployee applies a list of Items and writes one record
 * back. The search result, the more-pages flag, the last written internal id and the last account
 * map live in instance fields between calls, and cleanup resets the paging state and drops the
 * port.
 */
package eldevan.connector.netsuite;

import com.netsuite.webservices.lists.employees_2012_1.Employee;
import com.netsuite.webservices.lists.employees_2012_1.EmployeeRoles;
import com.netsuite.webservices.lists.employees_2012_1.EmployeeRolesList;
import com.netsuite.webservices.lists.employees_2012_1.EmployeeSearch;
import com.netsuite.webservices.platform.common_2012_1.EmployeeSearchBasic;
import com.netsuite.webservices.platform.common_2012_1.types.GlobalSubscriptionStatus;
import com.netsuite.webservices.platform.core_2012_1.BaseRef;
import com.netsuite.webservices.platform.core_2012_1.BooleanCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.CustomFieldList;
import com.netsuite.webservices.platform.core_2012_1.CustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.CustomizationRefList;
import com.netsuite.webservices.platform.core_2012_1.CustomizationType;
import com.netsuite.webservices.platform.core_2012_1.DateCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.DoubleCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.GetCustomizationIdResult;
import com.netsuite.webservices.platform.core_2012_1.LongCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.MultiSelectCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.Record;
import com.netsuite.webservices.platform.core_2012_1.RecordList;
import com.netsuite.webservices.platform.core_2012_1.RecordRef;
import com.netsuite.webservices.platform.core_2012_1.SearchResult;
import com.netsuite.webservices.platform.core_2012_1.SearchStringField;
import com.netsuite.webservices.platform.core_2012_1.SelectCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.Status;
import com.netsuite.webservices.platform.core_2012_1.StringCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.types.GetCustomizationType;
import com.netsuite.webservices.platform.core_2012_1.types.RecordType;
import com.netsuite.webservices.platform.core_2012_1.types.SearchStringFieldOperator;
import com.netsuite.webservices.platform.faults_2012_1.ExceededRecordCountFault;
import com.netsuite.webservices.platform.faults_2012_1.ExceededUsageLimitFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidSessionFault;
import com.netsuite.webservices.platform.faults_2012_1.UnexpectedErrorFault;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponse;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponseList;
import com.netsuite.webservices.platform.messages_2012_1.WriteResponse;
import com.netsuite.webservices.platform_2012_1.NetSuitePortType;
import com.netsuite.webservices.setup.customization_2012_1.EntityCustomField;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.connector.netsuite.CustomEntity.OURTYPE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetsuiteEmployeeOperations
{
	/**
	 * Attribute names used as keys in the account maps built here and as Item names in
	 * setEmployeeAttributes, where item names are matched with equalsIgnoreCase.
	 */
	public static String ATTR_EMP_ID                   = "EmpID";
	public static String ATTR_EMP_INTERNAL_ID          = "InternalID";
	public static String ATTR_EMP_STATUS               = "EmployeeStatus";
	public static String ATTR_EMP_EMAIL                = "Email";
	public static String ATTR_EMP_ROLES                = "Groups";
	public static String ATTR_EMP_DATE_OF_BIRTH        = "DateOfBirth";
	public static String ATTR_EMP_INITIALS		   	      = "Initial";
	public static String ATTR_EMP_OFFICE_PHONE         = "OfficePhoneNumber";
	public static String ATTR_EMP_HOME_PHONE           = "HomePhoneNumber";
	public static String ATTR_EMP_MOBILE_PHONE         = "MobilePhoneNumber";
  
	public static String ATTR_EMP_DEPARTMENT           = "Department";
	public static String ATTR_EMP_CLASS                = "Class";
	public static String ATTR_EMP_BILLING_CLASS        = "BillingClass";
	public static String ATTR_EMP_GLOBAL_STATUS        = "GlobalSubscriptionStatus";
	public static String ATRR_EMP_SSN                  = "SocialSecurityNumber";
	public static String ATTR_EMP_SUPERVISOR           = "Supervisor";
	public static String ATTR_EMP_TIME_APPROVER        = "TimeApprover";
	public static String ATTR_EMP_TYPE                 = "Type";
	public static String ATTR_EMP_HIRE_DATE            = "DateOfHiring";
	public static String ATTR_EMP_JOB_TITLE            = "JobTitle";
	public static String ATTR_EMP_JOB_DESCRIPTION      = "jobDescription";
	public static String ATTR_EMP_FAX                  = "Fax";
  
	/**
	 * Both this name and PASSWORD are accepted as the password item in setEmployeeAttributes,
	 * where either one sets both password fields and grants giveAccess.
	 */
	public static String ATTR_EMP_PASSWORD             = "Password";
	public static String PASSWORD                      = "password";
	
  /**
   * Keys inside each per-role map that populateGroupMap builds.
   */
  public String GROUP_ATTR_NAME = "GroupName";
  public String GROUP_ATTR_INTERNAL_ID = "GroupInternalID";
	
	/**
	 * Current page of the employee search, carried between iterateEmployees calls so later pages
	 * can reuse its search id; set to null once paging ends.
	 */
	public SearchResult employeeSearchResult           = null;
	/**
	 * Read and written only through getNoAccessToServer, setNoAccessToServer and cleanup in this
	 * class.
	 */
	public boolean noServerAccess = false;
	
    /**
     * The logger is taken for NetsuiteConnector's class, so all output here appears under that
     * logger's category.
     */
    static private Log log = LogFactory.getLog(NetsuiteConnector.class);
	/**
	 * True while more search pages may remain; iterateEmployees clears it when a page is short or
	 * the requested page is past the total, and cleanup or setIsMoreStatus(true) sets it again.
	 */
	public boolean s_bIsMore = true;

	/**
	 * Port used for every server call; null until setConnectionPort and cleared again by cleanup.
	 */
	public NetSuitePortType _port = null;
	/**
	 * When true, entry and exit lines and most detail lines are logged; some log.debug calls run
	 * regardless of this flag.
	 */
	public boolean bLogEnabled = false;
	/**
	 * Internal id of the record returned by the last successful add or update in setEmployee.
	 */
	private String internalID = null;
	
	/**
	 * Connector that supplies the shared account and group maps, the page size and both
	 * custom-field lists; the no-argument constructor leaves it null, so the methods that read it
	 * need the other constructor.
	 */
	private NetsuiteConnector _nsConn;
	
	/**
	 * Names of custom attributes that may be copied in or out; reloaded from the connector by
	 * populateAccountMap and setEmployeeAttributes before fillCustomValues and
	 * setEmployeeCustomAttr read it.
	 */
	private List iiqList;
	
	
	
	/**
	 * Account map under construction; populateAccountMap replaces it on each call and
	 * fillCustomValues writes custom values into the same map, so the two must run in that order.
	 */
	private Map<String,Object> employeeAcctMap = null;
	private Map<String,Object> employeeGrpMap   = null;
	
	/**
	 * Set when an updated account lacks giveAccess, and cleared after a successful update where
	 * giveAccess ends up true.
	 */
	private String updateErrorMessage = null;
	
	public NetsuiteEmployeeOperations() {
		
	}
	
	/**
	 * Keeps the connector whose shared maps and settings every paging and custom-field method
	 * relies on.
	 */
	public NetsuiteEmployeeOperations(NetsuiteConnector temp) {
		_nsConn = temp;
	}
	
	public String getInternalID()
	{
		return internalID;
	}
	
	/**
	 * Despite its name this is a setter for bLogEnabled.
	 */
	public void isLogEnabled(boolean value)
	{
		bLogEnabled = value;
	}
	
	public String getUpdateErrorMessage()
	{
		return updateErrorMessage;
	}
	
	
	/**
	 * Builds a basic employee search with one criterion, entity id isNot the empty string, and
	 * wraps it in the EmployeeSearch type that port.search accepts; iterateEmployees uses it as
	 * the page-1 query.
	 */
	private EmployeeSearch createEmployeeSearch()
	{
		if(bLogEnabled)
			enterFucn("createEmployeeSearch");

//		NOTE:  We pass empty string so that  SearchString does not  have any field set
//		       SearchString must have any of the sub elements set..
		EmployeeSearchBasic employeeSearch = new EmployeeSearchBasic();

		SearchStringField emplEntityID = new SearchStringField();
		emplEntityID.setOperator(SearchStringFieldOperator.isNot);
		emplEntityID.setSearchValue("");
		employeeSearch.setEntityId(emplEntityID);

		RecordRef emplRec = new RecordRef(); 
		emplRec.setType(RecordType.employee);
		RecordRef[] emplRecArray = new RecordRef[1];
		emplRecArray[0] = emplRec;

		EmployeeSearch searchEmployee = new EmployeeSearch();
		searchEmployee.setBasic(employeeSearch);

		if(bLogEnabled)
			exitFucn("createEmployeeSearch");

		return searchEmployee;
	}
	/**
	 * Processes one page of the all-employee search per call. Page 1 runs a fresh search, and a
	 * later page is fetched by search id only while s_bIsMore is set and the page is within
	 * getTotalPages. Each Employee record becomes an account map keyed by internal id or, when
	 * isGroup is set, role entries merged into the connector's group map. A page with fewer
	 * records than the connector page size ends the run; with a page size of 1000, a page of 1000
	 * continues and a page of 742 stops.
	 */
	public void iterateEmployees(int s_nIterate_page,boolean isGroup) throws Exception
	{
		if(bLogEnabled)
			enterFucn("iterateEmployee");

		Map<String,Map<String,Object>> empMapTemp = null;
		Map<String,Object> acct                   = null;
		Employee empDetail                        = null;
		int s_nIterate_record = 0;
		RecordList recordList = null;
		
		// Page 1 always replaces any earlier result, but s_bIsMore is not reset here, so after a
		// finished run the caller must call cleanup or setIsMoreStatus(true) before page 1 results
		// are processed.
		if(s_nIterate_page == 1)
		{ 
			employeeSearchResult = _port.search(createEmployeeSearch());
		}
		// The else below pairs with the inner if, so it runs only for a later page. With 3 total
		// pages, page 3 is fetched and page 4 ends the run; a null total also ends it.
		if(s_bIsMore && s_nIterate_page > 1)
				if(employeeSearchResult.getTotalPages() != null && (s_nIterate_page <= employeeSearchResult.getTotalPages().intValue()))
					employeeSearchResult = searchMore(employeeSearchResult, s_nIterate_page);
				else
				{
					s_bIsMore = false;
					employeeSearchResult = null;
				}

	// With paging finished the method returns without touching the shared maps.
	if(s_bIsMore == false)
	  {
	    // Nothing more to do leave.
	  }	
		else if( employeeSearchResult.getStatus().isIsSuccess())
		{
			if(bLogEnabled)
				log.debug(" search id  <" + employeeSearchResult.getSearchId()+ ">"+" Total pages "+employeeSearchResult.getTotalPages() + "  current page "+s_nIterate_page);
			
			// The record list of the current page, either from the first search or from
			// searchMore.
			recordList = employeeSearchResult.getRecordList();
			
			int recLen = recordList.getRecord().length;
			log.debug(" pages "+s_nIterate_page + "  Records " + recLen);
			s_nIterate_record = 0;

            // Shared maps owned by the connector; entries are added in place, so results
            // accumulate across pages and calls until the connector clears them.
            Map<String,Map<String,Object>> acctMap = _nsConn.getAccountMap();  
            Map<String,Map<String,Object>> grpMap = _nsConn.getGroupMap();

			for(; s_nIterate_record < recLen; s_nIterate_record++)
				if(recordList.getRecord(s_nIterate_record) instanceof Employee)
				{  
					acct = new HashMap<String,Object>();
					try
					{
						empDetail = (Employee)recordList.getRecord(s_nIterate_record);
						if(!isGroup)
						{
							acct = populateAccountMap(empDetail);
							// Keyed by internal id, so a repeated id replaces the earlier map; a
							// record without an internal id makes toString throw, and the catch
							// below logs and skips it.
							acctMap.put(acct.get(ATTR_EMP_INTERNAL_ID).toString(),acct);
						}
						else
						{
							empMapTemp = populateGroupMap(empDetail);
							if(null != empMapTemp && (! empMapTemp.isEmpty()))
							{
								// Keys are role internal ids, so a role held by many employees
								// ends up as one entry, the last one written.
								grpMap.putAll(empMapTemp);
							}
						}
					}					
					catch(Exception e)
					{
						// A failing record is logged and skipped so the rest of the page is still
						// processed.
						log.debug("Exception for account "+empDetail.getEntityId());
						log.debug("Exception ",e);
					}
				}
			// The short-page test is the normal end of a run, independent of getTotalPages.
			if(recLen < _nsConn.getPageSize())	
			{
				if(bLogEnabled)
					log.debug(" Iteration finished .Lets break ");
				s_bIsMore = false;
				employeeSearchResult = null;
			}
			else
			 {
				// This increments only the local parameter, so the caller has to pass the next
				// page number itself.
				s_nIterate_page++;
				if(bLogEnabled)
					log.debug(" current page is " + s_nIterate_page);
			 }
		}
	else
	  {
		if(bLogEnabled)
		log.debug("Problem in Searching employees"+getStatusDetails(employeeSearchResult.getStatus()) );
		// A failed search status becomes a plain Exception that carries the formatted status
		// details.
		throw new Exception("Problem in Searching employees "+getStatusDetails(employeeSearchResult.getStatus()));
	  }		

		if(bLogEnabled)
			exitFucn("iterateEmployee");
	}
	/**
	 * Reads one employee and returns its account map, or null when an email lookup finds nobody.
	 * An identity containing '@' is treated as an email and searched; anything else, including
	 * null, is used as an internal id for a direct get. A RCRD_DSNT_EXIST status becomes
	 * ObjectNotFoundException, which is rethrown unchanged; every other exception is wrapped in a
	 * plain Exception.
	 */
	public Map<String,Object> refreshEmployee(String nativeIdentity) throws ConnectorException, ObjectNotFoundException, Exception 
	{
		if(bLogEnabled)
			enterFucn("refreshEmployee");	
		
		Map<String,Object> acct = null;
		try
		{
			Employee empDetail = null;
			if(null != nativeIdentity && nativeIdentity.indexOf("@") != -1)
			  {
				empDetail = fetchEmpUsingEmail(nativeIdentity);
			  }
			else
			  {
				RecordRef recordRef = new RecordRef();
				recordRef.setType(RecordType.employee);
				recordRef.setInternalId(nativeIdentity);

				ReadResponse response = _port.get(recordRef);
				if ( response.getStatus().isIsSuccess() )
				{
					empDetail = (Employee) response.getRecord();
				}
				else
				{ 
					{
						Status stat = response.getStatus();
						String message =  getStatusDetails(stat);
						if(bLogEnabled)
							log.debug("Error details " + message);
						if(message != null)
						{
							// The error code is found by substring search in the text from
							// getStatusDetails, which holds lines such as '[Code=RCRD_DSNT_EXIST]
							// ...'.
							if(message.indexOf("RCRD_DSNT_EXIST")!=-1)
								throw new ObjectNotFoundException(" with internal id " + nativeIdentity);
							else { throw new ConnectorException(message); }
						}
					}
				}
			}
			// empDetail stays null when the email search matched nothing or its status failed, and
			// null is then returned.
			if(empDetail != null)
			{
				acct = populateAccountMap(empDetail);
				if(bLogEnabled)
					log.debug("acct==>  "+acct.keySet());
			}
		}
		catch(ObjectNotFoundException e)
		{
		   throw e;
		}
		catch(Exception e)
		{
		  e.printStackTrace();
		  throw new Exception(e);
		}

		if(bLogEnabled)
			exitFucn("refreshEmployee");
		return acct;
	}
	
	/**
	 * Loads the definitions of entity custom fields that apply to employees and maps each server
	 * field type to a CustomEntity OURTYPE. It first asks the server for the ids of all entity
	 * custom fields, then reads them all in one getList call, logging and skipping reads that
	 * fail. With isSetOper the map is keyed by the trimmed label; otherwise it is keyed by the
	 * lower-cased, trimmed internal id. It returns null when the id lookup fails and an empty map
	 * when getList returns null.
	 */
	public HashMap<String,CustomEntity> getCustomAttrMetaData(boolean isSetOper) throws Exception
	{
		String funcName = "getCustomAttrMetaData";
		if(bLogEnabled)
			enterFucn(funcName);
		
		HashMap<String,CustomEntity> serverMap = null;
	
		CustomizationType ct = new CustomizationType();
		ct.setGetCustomizationType(GetCustomizationType.entityCustomField);
		GetCustomizationIdResult getCustIdResult = _port.getCustomizationId(ct, false);
		
		if(getCustIdResult.getStatus().isIsSuccess())
        {
			serverMap = new HashMap<String,CustomEntity>();
			CustomizationRefList crl = getCustIdResult.getCustomizationRefList();
			// The customization refs are passed straight to getList, which reads every definition
			// in one request.
			ReadResponseList readlist = _port.getList((BaseRef[]) crl.getCustomizationRef());
			if(readlist !=null)
			{
				ReadResponse[] getResponses = readlist.getReadResponse();
			
				CustomEntity ce = null;
			
				for (int count = 0; count < getResponses.length; count++)
				{
					if (!getResponses[count].getStatus().isIsSuccess()) 
						{
						if(bLogEnabled)
							log.debug("ERRROR " + getStatusDetails(getResponses[count].getStatus()));
						}
					else
					{
						ReadResponse ind = getResponses[count];
						// The cast relies on having requested only entity custom field ids.
						EntityCustomField rec = (EntityCustomField)ind .getRecord();
						
						if(bLogEnabled)
							log.debug(rec.getAppliesToEmployee() +"    "+rec.getLabel() + "   "+rec.getInternalId() + "   "+rec.getFieldType());

						if(rec.getAppliesToEmployee())
						{
							ce = new CustomEntity();
							ce.setInternalID(rec.getInternalId());
							ce.setfieldType(rec.getFieldType().toString());
							ce.setLabel(rec.getLabel());
							
							// Server type names map to OURTYPE; for example _currency gives DOUBLE
							// and _listRecord gives SELECT. Any other type gets no OURTYPE set
							// here but is still added to the map below.
							if(ce.getFieldType().equals("_checkBox"))
							  ce.setOurType(OURTYPE.BOOLEAN);
							else if ( ce.getFieldType().equals("_eMailAddress") || 
									  ce.getFieldType().equals("_freeFormText") ||
									  ce.getFieldType().equals("_phoneNumber") ||
									  ce.getFieldType().equals("_hyperlink") ||
									  ce.getFieldType().equals("_longText") )
							  ce.setOurType(OURTYPE.STRING);
							else if ( ce.getFieldType().equals("_listRecord"))
							  ce.setOurType(OURTYPE.SELECT);
							else if(  ce.getFieldType().equals("_date"))
							  ce.setOurType(OURTYPE.DATE);
							else if(  ce.getFieldType().equals("_datetime"))
							  ce.setOurType(OURTYPE.DATETIME);
							else if(  ce.getFieldType().equals("_timeOfDay"))
								  ce.setOurType(OURTYPE.TIME);
							else if(  ce.getFieldType().equals("_multipleSelect"))
							  ce.setOurType(OURTYPE.MULTISELECT);
							else if(  ce.getFieldType().equals("_decimalNumber") || 
									  ce.getFieldType().equals("_currency")      ||
									  ce.getFieldType().equals("_percent") )
							  ce.setOurType(OURTYPE.DOUBLE);
							else if(  ce.getFieldType().equals("_integerNumber"))
							  ce.setOurType(OURTYPE.LONG);
							else
								log.debug("IGNORING FIELD  TYPE " +ce.getFieldType());
							 
							// For a field with label ' Cost Center ' and internal id
							// 'CUSTENTITY_CC', the key is 'Cost Center' when isSetOper is true and
							// 'custentity_cc' otherwise.
							if(isSetOper == true)
							{
								   String key   = (ce.getLabel()).trim(); 
								   serverMap.put(key,ce);
							}
							else
							{
								String key = (ce.getInternalID()).toLowerCase().trim();
								serverMap.put(key,ce); 
							}
						}
					}
				}
			}
			else
			{
				if(bLogEnabled)
			     	log.debug("ERRROR getList() returned null from Netsuite server");
			}
        }else {
         
				if(bLogEnabled)
			     	log.debug("ERRROR " + getStatusDetails(getCustIdResult.getStatus())); 
        }
        
		if(bLogEnabled)
			exitFucn(funcName);
		 
         return serverMap; 		  
	}

	/**
	 * Converts one Employee into a flat attribute map and adds only the values the record has.
	 * Reference fields such as department, class, supervisor and employee type are stored by
	 * display name, and dates as MM/dd/yyyy text in the PST zone. Roles are stored as a list of
	 * role internal ids, and the inactive flag goes under '*disabled*'. The logging native
	 * identity is set to the internal id. When the connector has a custom attribute list,
	 * fillCustomValues adds custom field values into the same map.
	 */
	public Map<String,Object> populateAccountMap(Employee empDetail) throws Exception 
	{
		// Clears the identity from the previous record, so log lines for a record without an
		// internal id do not carry an old id.
		LoggerUtil.unsetNativeIdentity();	
		if(bLogEnabled)
			enterFucn("populateAccountMap  for Employee "+empDetail.getEntityId());
		
		List<String> userGroups                = null;
		RecordRef tempRecRef                   = null;
		
		employeeAcctMap = new HashMap<String,Object>();
		RecordRef   employeeStatus             = empDetail.getEmployeeStatus();
		
		String temp = empDetail.getInternalId();
		if( null != temp)
		{
			LoggerUtil.setNativeIdentity(temp);
			employeeAcctMap.put(ATTR_EMP_INTERNAL_ID,temp);
		}
	  
		temp = empDetail.getEntityId();
		if( null != temp)
			employeeAcctMap.put(ATTR_EMP_ID,temp );
		
		if(null != employeeStatus)
		{
			temp = employeeStatus.getName();
		}
		
		// The status check is repeated because temp still holds the entity id when there is no
		// status reference.
		if( null != employeeStatus && null != temp)
			employeeAcctMap.put(ATTR_EMP_STATUS, temp); 
		temp = empDetail.getEmail();
		if( null != temp)
			employeeAcctMap.put(ATTR_EMP_EMAIL,temp );  

		temp = empDetail.getInitials();
		if( null != temp)
			employeeAcctMap.put(ATTR_EMP_INITIALS,temp );    
		  
		temp = empDetail.getOfficePhone();
		if( null != temp)
			employeeAcctMap.put(ATTR_EMP_OFFICE_PHONE,temp );   
  	
		temp = empDetail.getHomePhone();
	  if( null != temp)
	  	employeeAcctMap.put(ATTR_EMP_HOME_PHONE,temp );    
	  
	  temp = empDetail.getMobilePhone();
	  if( null != temp)
	  	employeeAcctMap.put(ATTR_EMP_MOBILE_PHONE,temp );    
	  
    tempRecRef = empDetail.getDepartment();
	  if(null !=    tempRecRef )
	{
      temp = tempRecRef.getName();
	  if( null != temp)
	    employeeAcctMap.put(ATTR_EMP_DEPARTMENT,temp );  
	}
	  
	tempRecRef = empDetail.get_class();
	if(null != tempRecRef )
	{
	    temp = tempRecRef.getName();
		if( null != temp)
		  employeeAcctMap.put(ATTR_EMP_CLASS,temp );  
	}
    
	tempRecRef = empDetail.getBillingClass();
	if(null != tempRecRef)
	{
		temp = tempRecRef.getName();
		if( null != temp)
		  employeeAcctMap.put(ATTR_EMP_BILLING_CLASS,temp );    
	}
	  
	GlobalSubscriptionStatus empGlobalSubscriptionStatusObj = empDetail.getGlobalSubscriptionStatus();
	  
	if(null != empGlobalSubscriptionStatusObj)                                                                                                              
	{
		temp = empGlobalSubscriptionStatusObj.getValue();
		if( null != temp)
		  employeeAcctMap.put(ATTR_EMP_GLOBAL_STATUS,temp );
	}
	
	temp = empDetail.getSocialSecurityNumber();
	if( null != temp)
		employeeAcctMap.put(ATRR_EMP_SSN,temp );  
		// Only whether the number is present is logged, never its value.
		if(bLogEnabled)
          log.debug("getSocialSecurityNumber present " + (null != temp));
	  
	tempRecRef = empDetail.getSupervisor();
	if(null != tempRecRef)
	{
		temp = tempRecRef.getName();
		if( null != temp)
		  employeeAcctMap.put(ATTR_EMP_SUPERVISOR,temp );    
	}
	
	tempRecRef = empDetail.getTimeApprover();
	if(null != tempRecRef)
	{
	  temp = tempRecRef.getName();
	  if( null != temp)	
	    employeeAcctMap.put(ATTR_EMP_TIME_APPROVER,temp );   
	}
	  
	tempRecRef = empDetail.getEmployeeType();
	if(null != tempRecRef)
	{
		temp = tempRecRef.getName();
		if( null != temp)
		  employeeAcctMap.put(ATTR_EMP_TYPE,temp );     
	}
	  
	Calendar empDobCal = empDetail.getBirthDate();
	if( null != empDobCal)
	{
		// A fresh formatter in the PST zone prints the calendar date as seen in that zone, so an
		// instant at 03:00 UTC falls on the previous day.
		SimpleDateFormat fm = new SimpleDateFormat("MM/dd/yyyy");
		fm.setTimeZone(TimeZone.getTimeZone("PST"));
			  
		try {
			temp = fm.format(empDobCal.getTime());
			employeeAcctMap.put(ATTR_EMP_DATE_OF_BIRTH,temp ); 
		}catch(Exception e)
		{
			if(bLogEnabled)
			log.debug("Parseexception for DOB   ", e);
		}
	}
	 
	// The hire date uses the same format and zone as the birth date, and a formatting failure only
	// drops this attribute.
	Calendar empHireDateCal = empDetail.getHireDate();
	if( null != empHireDateCal)
	{
		SimpleDateFormat fm = new SimpleDateFormat("MM/dd/yyyy");
		fm.setTimeZone(TimeZone.getTimeZone("PST"));

		try {
			temp = fm.format(empHireDateCal.getTime());
			employeeAcctMap.put(ATTR_EMP_HIRE_DATE,temp ); 
		}catch(Exception e)
		{
			if(bLogEnabled)
			log.debug("Parseexception for HireDate  ", e);
		}
	 } 
	  
	temp = empDetail.getTitle();
	if( null != temp)
		employeeAcctMap.put(ATTR_EMP_JOB_TITLE,temp );
	  
	temp = empDetail.getJobDescription();
	if( null != temp)
		employeeAcctMap.put(ATTR_EMP_JOB_DESCRIPTION,temp );   
	  
	temp = empDetail.getFax();
	if( null != temp)
		employeeAcctMap.put(ATTR_EMP_FAX,temp );                 

	// getRolesforUser returns null only when reading roles threw; an employee without a role list
	// gets an empty list, which is still stored.
	userGroups = getRolesforUser(empDetail);
	if( null != userGroups)
		employeeAcctMap.put(ATTR_EMP_ROLES, userGroups); 
	// '*disabled*' is stored in both branches, as true for an inactive employee and false
	// otherwise.
	if ( empDetail.getIsInactive())
          employeeAcctMap.put("*disabled*",new Boolean(true));
        else
          employeeAcctMap.put("*disabled*",new Boolean(false));
        
    // Refreshed on each call; fillCustomValues reads iiqList and the account map, so it runs only
    // when this list exists.
    iiqList = _nsConn.getIIQCustomList();                              
    if(null != iiqList)
    {
    	fillCustomValues(empDetail);	
    }
    	                              

		if(bLogEnabled)
			exitFucn("populateAccountMap");

		return employeeAcctMap;
	}
	
	
	/**
	 * Copies employee custom field values into employeeAcctMap, so populateAccountMap must have
	 * created that map and loaded iiqList first. Each field is looked up by its internal id in the
	 * connector's server custom list. Boolean and string values are copied when the definition's
	 * OURTYPE matches, and date values are formatted by OURTYPE. Only labels in iiqList reach the
	 * map, keyed by label. Boolean and string values are also stored on the shared CustomEntity,
	 * where the next employee overwrites them. Double, long, select and multi-select fields are
	 * only logged.
	 */
	public void fillCustomValues(Employee emp)
	{
		if(bLogEnabled)
			enterFucn("fillCustomValues");
		
		CustomFieldList custList = emp.getCustomFieldList();
		if(custList != null)
		{
			CustomFieldRef[]  ref = custList.getCustomField();
			if(null != ref)
			{
				HashMap<String,CustomEntity> hm = _nsConn.getNetsuiteServerCustomList();
				CustomEntity custEnt = null;
				for(int cs=0; cs < ref.length; cs++)
				{
									
					if(ref[cs] instanceof BooleanCustomFieldRef)
					{
						BooleanCustomFieldRef bcfr = (BooleanCustomFieldRef)ref[cs];
						log.debug("BooleanCustomFieldRef==>"+bcfr.getInternalId()+" isValue "+bcfr.isValue());
						
						// The raw internal id from the record is the lookup key, so it has to
						// match the connector map's keys exactly.
						custEnt = hm.get(bcfr.getInternalId());
						if(custEnt != null)
						{
							OURTYPE ourType = custEnt.getOurType();
							if((ourType != null) && (ourType == OURTYPE.BOOLEAN))
							{
								custEnt.setBooleanValue(bcfr.isValue());
								// Boolean values whose label is not in iiqList are dropped without
								// a log line, unlike strings and dates.
								if(iiqList.contains(custEnt.getLabel()))								
						          employeeAcctMap.put(custEnt.getLabel(), bcfr.isValue());
							}
						}
						else
							log.debug("BooleanCustomFieldRef==>"+bcfr.getInternalId()+ " TYPE NULL" );					
					}
					
					if(ref[cs] instanceof StringCustomFieldRef)
					{
						StringCustomFieldRef scfr = (StringCustomFieldRef)ref[cs];
						log.debug("StringCustomFieldRefs==>"+scfr.getInternalId()+" isValue "+scfr.getValue());
						custEnt= hm.get(scfr.getInternalId());
						if(custEnt != null)
						{
							OURTYPE ourType = custEnt.getOurType();
							if((ourType != null) && (ourType == OURTYPE.STRING))
							{
								custEnt.setStringValue(scfr.getValue());
								
								if(iiqList.contains(custEnt.getLabel()))								
							      employeeAcctMap.put(custEnt.getLabel(), scfr.getValue()); 
						          else
			         			        log.debug(custEnt.getLabel()+" not present in IIQList ");
							}
						}
						else
							log.debug("StringCustomFieldRef==>"+scfr.getInternalId()+" TYPE NULL" );	
					}
					
				 // The formatter pattern follows OURTYPE: DATE prints MM/dd/yyyy, DATETIME adds
				 // hh:mm:ss with an AM/PM marker, so 14:05 prints as '02:05:00 PM', and TIME
				 // prints only hh:mm with the marker. Any other OURTYPE keeps the default
				 // SimpleDateFormat pattern.
				 if(ref[cs] instanceof DateCustomFieldRef)
					{
						DateCustomFieldRef dcfr = (DateCustomFieldRef)ref[cs];

						System.out.println("DateCustomFieldRef==>"+dcfr.getInternalId()+
								" isValue "+dcfr.getValue());
						
						custEnt = hm.get(dcfr.getInternalId());
						if(custEnt != null)
						{
							OURTYPE ourType = custEnt.getOurType();
							if(ourType != null)
							{
								SimpleDateFormat fm = new SimpleDateFormat();
								fm.setTimeZone(TimeZone.getTimeZone("PST"));

								if(ourType == OURTYPE.DATE)
								{
									fm.applyPattern("MM/dd/yyyy");
								}
								else if(ourType == OURTYPE.DATETIME)
								{
		    	              	    fm.applyPattern("MM/dd/yyyy hh:mm:ss a");
		    	                }
								else if(ourType == OURTYPE.TIME)
								{
									fm.applyPattern("hh:mm a");
								}

		    	              	// A null date value or a formatting error is caught here and only
		    	              	// logged, so that attribute is left out of the map.
		    	              	try
		    	                {
    	                		  String str = fm.format((dcfr.getValue()).getTime());
    	                     	  if(iiqList.contains(custEnt.getLabel()))								
    	                		    employeeAcctMap.put(custEnt.getLabel(), str); 
					            	else
			       				           log.debug(custEnt.getLabel()+" not present in IIQList ");
		    	                                        	     					
		    	                  } catch (Exception e){ 
		    	                 	                                       	     
		    	                     log.debug("Exception Date format ", e);
		    	                  }
							}
						}
						else
							log.debug("DateCustomFieldRef==>"+dcfr.getInternalId()+ " TYPE NULL" );	
					}
					
				// These field kinds are logged and never copied into the account map.
				if(ref[cs] instanceof DoubleCustomFieldRef)
					{
						DoubleCustomFieldRef dcfr = (DoubleCustomFieldRef)ref[cs];
						log.debug("Ignoring DoubleCustomFieldRef==>"+dcfr.getInternalId()+" isValue "+dcfr.getValue());
					}
				if(ref[cs] instanceof LongCustomFieldRef)
					{
						LongCustomFieldRef dcfr = (LongCustomFieldRef)ref[cs];
						log.debug("Ignoring LongCustomFieldRef==>"+dcfr.getInternalId()+" isValue "+dcfr.getValue());
					}
				 if(ref[cs] instanceof SelectCustomFieldRef)
					{
						SelectCustomFieldRef dcfr = (SelectCustomFieldRef)ref[cs];
						log.debug("Ignoring SelectCustomFieldRef==>"+dcfr.getInternalId()+" isValue "+dcfr.getValue());
					}
				 if(ref[cs] instanceof MultiSelectCustomFieldRef)
					{
						MultiSelectCustomFieldRef dcfr = (MultiSelectCustomFieldRef)ref[cs];
						log.debug("Ignoring MultiSelectCustomFieldRef==>"+dcfr.getInternalId()+" isValue "+dcfr.getValue());
					}			
				}
			}
			else
			{
				if(bLogEnabled)
			      log.debug( " CustomFieldRef null for  employee "+emp.getEntityId() );
			}
		}
		else
		   {
			if(bLogEnabled)
			 log.debug( " No custom fieldList for employee "+emp.getEntityId() );
		   }
		if(bLogEnabled)
			exitFucn("fillCustomValues");
	}
	
	/**
	 * Builds one map per role the employee holds, keyed by role internal id and holding the role
	 * name and id under the GROUP_ATTR keys. An employee without a role list yields an empty map.
	 * Any exception is logged and whatever was built before it is returned. The logging native
	 * identity is set to each role id in turn, so after the call it holds the last role's id.
	 */
	public Map<String,Map<String,Object>> populateGroupMap(Employee emp)
	{   
		if(bLogEnabled)
			enterFucn("populateGroupMap");
		Map<String,Map<String,Object>> groupMap = new HashMap<String,Map<String,Object>>();
	    Map<String,Object> grps = new HashMap<String,Object>();
	    EmployeeRolesList empRoleList = null;
	    EmployeeRoles[] emprole    = null;
	    int size = 0;
	    
	    try
	   {
	    	if(bLogEnabled)
			  log.debug("Tryting to fetch roles for  <" + emp.getEntityId()+">");	    
	    	empRoleList = emp.getRolesList();
	    	if(null != empRoleList)
	        {
	           emprole = empRoleList.getRoles(); 
	           // size stays 0 when there is no role list, so the loop below is skipped.
	           size = emprole.length;
	        } 
	        else
	        {
	        	if(bLogEnabled)
	              log.debug("No roles found for <" + emp.getEntityId()+">");
	        }
	    if(size > 0)
	       {
	        for (int i=0; i < size; i++)
	         {
	          LoggerUtil.unsetNativeIdentity();	
	          String grpInternalId = emprole[i].getSelectedRole().getInternalId();
	          String grpName  = emprole[i].getSelectedRole().getName();
	          log.debug("Role inserting  name-"+grpName+" <id>="+grpInternalId);
	          grps = new HashMap<String,Object>();
	          grps.put(GROUP_ATTR_NAME, emprole[i].getSelectedRole().getName());
	          grps.put(GROUP_ATTR_INTERNAL_ID, emprole[i].getSelectedRole().getInternalId());
	          
	          // A role listed twice for one employee collapses into a single entry.
	          groupMap.put(emprole[i].getSelectedRole().getInternalId(), grps);
	          
	          LoggerUtil.setNativeIdentity(emprole[i].getSelectedRole().getInternalId());
	         }
	       }
	   }
	   catch(Exception e){
		   if(bLogEnabled)
		     log.debug("Exception : ",e);
	   }
	   if(bLogEnabled)
			exitFucn("populateGroupMap");
	   return groupMap;
	}
     
	/**
	 * Reads one Employee by internal id with a direct get. A RCRD_DSNT_EXIST status becomes
	 * ObjectNotFoundException and any other failed status becomes ConnectorException; both pass
	 * through the catches unchanged, while any other exception is wrapped in ConnectorException.
	 */
	public Employee empDetailUsingInternalId(String employeeID) throws ConnectorException, ObjectNotFoundException
	{
		if(bLogEnabled)
			enterFucn("empDetailUsingInternalId");
		Employee employee = null;
		try
		{
			RecordRef recordRef = new RecordRef();
			recordRef.setType(RecordType.employee);
			recordRef.setInternalId(employeeID);

			ReadResponse response = _port.get(recordRef);
			if ( ! response.getStatus().isIsSuccess() )  
			{ 
				String message =  getStatusDetails(response.getStatus());
				if(bLogEnabled)
					log.debug("Exception1 " + message);
				if(message.indexOf("RCRD_DSNT_EXIST")!=-1)
					throw new ObjectNotFoundException(" with internal id " + employeeID);
				else { throw new ConnectorException(message); }
			}
			else
				employee = (Employee) response.getRecord();
		}
		catch(ObjectNotFoundException e)
		{   
			if(bLogEnabled)
				log.debug("Exception : ",e);
			throw e;
		}
		catch(ConnectorException e)
		{
			if(bLogEnabled)
				log.debug("Exception : ",e);
			throw e;
		}
	    catch(Exception e)
	    {
	    	if(bLogEnabled)
	    		log.debug("Exception : ",e);
	    	throw new ConnectorException(e);
	    }
		if(bLogEnabled)
			exitFucn("empDetailUsingInternalId");

		return employee;
	}
	/**
	 * Lets a caller drive the iterateEmployees loop until this turns false.
	 */
	public boolean getIsMoreStatus()
	{
	  return s_bIsMore;
	}
	/**
	 * Setting true re-arms paging after a finished run without a full cleanup.
	 */
	public void setIsMoreStatus(boolean value)
	{
	  s_bIsMore = value;
	}
	
	/**
	 * Lists the internal ids of the employee's roles in list order. No role list gives an empty
	 * list, and any exception while reading, such as a role without a selected role, makes the
	 * result null.
	 */
	public List<String> getRolesforUser(Employee empDetail)
	{
		if(bLogEnabled)
			enterFucn("getRolesforUser "+empDetail.getEntityId());
		List<String> userGroups = new ArrayList<String>();
		EmployeeRoles empRol = null;
		try
		{
			EmployeeRolesList rolesForEmployee = empDetail.getRolesList();
			if(null !=rolesForEmployee)
			{
				for(int k=0; k < rolesForEmployee.getRoles().length; k++)
				{
					empRol = (EmployeeRoles) rolesForEmployee.getRoles(k);
					userGroups.add(empRol.getSelectedRole().getInternalId());
					if(bLogEnabled)
						log.debug("Roles " + empRol.getSelectedRole().getName());
				}
			}
			else
			{
				if(bLogEnabled)
					log.debug("No roles found for "+empDetail.getEntityId() );
			}
		}catch(Exception e) { userGroups = null;}

		if(bLogEnabled)
			exitFucn("getRolesforUser");
		return  userGroups;

	}
	/**
	 * Must be called before any method that talks to the server, and again after cleanup.
	 */
	public void setConnectionPort(NetSuitePortType port)
	{
		_port = port;
	}
	/**
	 * Creates (add) or updates one employee from a list of Items. For an update the current record
	 * is first read by internal id; if it lacks giveAccess, updateErrorMessage is set but the
	 * update still goes ahead. setEmployeeAttributes applies the items, then the record is sent
	 * with add or update. On success the returned internal id is kept in internalID. A failed
	 * status becomes ObjectNotFoundException for RCRD_DSNT_EXIST and ConnectorException otherwise.
	 */
	public void setEmployee(String nativeIdentifier, List<Item> items, boolean add) throws Exception
	{
		if(bLogEnabled)
			enterFucn("setEmployee");

		Employee employee = null;
		if(!add)
		{
			// For an update nativeIdentifier is an internal id; for an add, setEmployeeAttributes
			// uses it as the new entity id.
			employee = empDetailUsingInternalId(nativeIdentifier);
			
		// This only records the message and throws nothing; the items are still applied and sent.
		if(!(employee.getGiveAccess()))
			
			{
				if(bLogEnabled)
				  log.debug("****************ERROR: The account dont have access permissions to netsuite server, so roles can not be added");
				  updateErrorMessage = "The account dont have access permissions to netsuite server, so roles can not be added";
				
			}
			
		}
		else
			employee = new Employee();

			setEmployeeAttributes(nativeIdentifier, items, employee, add);
			
			WriteResponse response = null;
			if(add)
				response = _port.add(employee);
			else
			{    
				// The update sends the whole record read above, with the changes made by
				// setEmployeeAttributes.
				response = _port.update(employee);
			}
			if (response.getStatus().isIsSuccess())
			{
				if(response.getBaseRef() instanceof RecordRef)
				{
					RecordRef ref1 = (RecordRef) response.getBaseRef();
					String  newUserCreatedID = ref1.getInternalId();
					internalID = newUserCreatedID;
					if(bLogEnabled)
						log.debug("Employee id is " + newUserCreatedID + "Type is " + ref1.getType().toString());
					
					
			     // A password item may have set giveAccess true, and removing the last role sets
			     // it false, so access is checked again after the write.
			     if (!add && employee.getGiveAccess())
				    {
					   if(bLogEnabled)
						  log.debug("Employee has access to netsuite server");
					   updateErrorMessage = null;
				    }
					
				}

				if(bLogEnabled)
					exitFucn("setEmployee");
			} 
			else
			{ 
				String message =  getStatusDetails(response.getStatus());
				if(bLogEnabled)
					log.debug("Exception1 " + message);
				if(message.indexOf("RCRD_DSNT_EXIST")!=-1)
					throw new ObjectNotFoundException(" with internal id " + nativeIdentifier);
				else
					throw new ConnectorException(message);
			}
	}

	/**
	 * Applies Item changes to emp in memory and sends nothing. For an add the entity id starts as
	 * employeeID. Add items set plain fields by name, collect role ids and queue custom attributes
	 * named in iiqList; Remove items only collect role ids. Items with a null value are skipped,
	 * and an operation other than Add or Remove throws IllegalArgumentException. If any Remove
	 * item was seen, the collected roles are removed; otherwise they are set as the role list.
	 */
	public void setEmployeeAttributes(String employeeID, List<Item> items, Employee emp, boolean add) throws Exception
	{
		String funcName = "setEmployeeAttributes";
		if(bLogEnabled)
			enterFucn(funcName);
		boolean isdelOper = false;
		List groupListForEmployee = new ArrayList();
		List<String> strList = new ArrayList<String>();		 
		try
		{
			iiqList = _nsConn.getIIQCustomList();
			Map<String, String> customItemMap = new HashMap<String, String>();
			if(add)
			{
				emp.setEntityId(employeeID);
			}
			for(Item item : items)
			{
				String itemName     = item.getName();
				Object itemValue    = item.getValue();
				Item.Operation op   = item.getOperation();
				// The password and social security number items are left out of debug logging so
				// their values are not written to the log.
				if(log.isDebugEnabled() && !(itemName.equalsIgnoreCase(ATTR_EMP_PASSWORD)) && !(itemName.equalsIgnoreCase(ATRR_EMP_SSN)))
					log.debug("Item name <" + itemName + "> value  <" + itemValue + "> operation " + op);

				if(null == itemValue)
				{
					log.debug("Item name <" + itemName + "> ignored ...");
					continue;
				}

				switch (op)
				{
				case Add : 
				{
					  // A String role id is appended to strList, while a List value replaces
					  // groupListForEmployee; when both appear, strList wins below.
					  if (itemName.equalsIgnoreCase(ATTR_EMP_ROLES))
					  {
						  if(itemValue instanceof String)
					      { 
							strList.add((String)itemValue);
					      }
						  else if( itemValue instanceof List)
						  {
							// The list elements are later cast to String role internal ids.
							groupListForEmployee = (List) itemValue;   
						  }
					  }
				    // Plain field values are cast to String, so a value of another type throws
				    // ClassCastException.
				    if (itemName.equalsIgnoreCase(ATTR_EMP_ID))     
				    	emp.setEntityId((String)itemValue);
					// A password also grants server access by setting giveAccess true, and the
					// same value fills both password fields.
					if (itemName.equalsIgnoreCase(ATTR_EMP_PASSWORD) || itemName.equalsIgnoreCase(PASSWORD))
					{
					   emp.setPassword((String)itemValue);
					   emp.setPassword2((String)itemValue);
					   
					   emp.setGiveAccess(Boolean.TRUE);
					}
					if (itemName.equalsIgnoreCase(ATTR_EMP_EMAIL))   
				    	emp.setEmail((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_OFFICE_PHONE)) 
				    	emp.setOfficePhone((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_HOME_PHONE)) 
				    	emp.setHomePhone((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_MOBILE_PHONE)) 
				    	emp.setMobilePhone((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_FAX))                                                    
				    	emp.setFax((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_FAX)) 
				    	emp.setFax((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_JOB_TITLE)) 
				    	emp.setTitle((String)itemValue);
					if (itemName.equalsIgnoreCase(ATTR_EMP_JOB_DESCRIPTION)) 
				    	emp.setJobDescription((String)itemValue);
					if (itemName.equalsIgnoreCase(ATRR_EMP_SSN)) 
				    	emp.setSocialSecurityNumber((String)itemValue);	
					  
					// Custom values are gathered by item name and written after the loop; a name
					// that matches both a plain field and iiqList is used for both.
					if(null != iiqList)
					{
				      if(iiqList.contains(itemName))
				      {
				    	  log.debug("found entry for "+itemName);
				    	  customItemMap.put(itemName,(String)itemValue);
				      } 
				      else
				    	  log.debug("Ignoring  entry for "+itemName);
					}

				}
				break;
				case Remove : 
				{
					if(log.isDebugEnabled())
						log.debug("Inside Delete connection");
					// A single Remove item turns the whole call into a role removal, even when Add
					// items are also present.
					isdelOper = true;
					if (itemName.equalsIgnoreCase(ATTR_EMP_ROLES))
					{
						if(itemValue instanceof String)
						   strList.add((String)itemValue);
					    else if( itemValue instanceof List)
						     groupListForEmployee = (List) itemValue;
					}
				}
				break;

				default :
					throw new IllegalArgumentException("Unknown operation: " + op);
				}
			}

			// For example, items 'Groups'='5' and 'Groups'='7' give ['5','7'], which replaces any
			// List value.
			if(null != (strList) && (strList.size() > 0))
			{    
				log.debug("Doing assignment  .. ");   
				groupListForEmployee = strList;
			}
				
			if(isdelOper)
			{
			  log.debug("Invoked for remove request .. ");
			  // For an update, emp still carries the roles read from the server, which
			  // deleteEmployeeRoles filters; a new Employee has no role list, so nothing changes.
			  deleteEmployeeRoles(groupListForEmployee, emp);
			}
			else
			{
			   log.debug("Invoked for add/modify request .. ");
			   // An empty list leaves the role list untouched.
			   fillEmployeeRoleList (groupListForEmployee, emp);
			}

			// Custom fields are written last, after the role list is set.
			if(null != iiqList)
			{
			 setEmployeeCustomAttr(emp, customItemMap);
			}

		}catch(Exception e)
		{
			// Logs and rethrows the original exception, so the exit log line is skipped.
			log.debug("Error1 ",e);
			throw e;
		}
		if(bLogEnabled)
			exitFucn(funcName);
	}  
	
	/* This is used to set custom attributes..*/
	 public void setEmployeeCustomAttr(Employee emp, Map<String, String> customItemMap)
	 {
		// Turns the queued custom values into typed custom field refs and sets them as the
		// employee's custom field list. Each key is looked up in the connector's server custom
		// list, and keys without an entry are logged and skipped. BOOLEAN is true only for 'true'
		// in any letter case, and STRING is copied as is. DATE, DATETIME and TIME values are
		// parsed in the PST zone, and a value that fails to parse is logged and dropped. Other
		// OURTYPEs produce no ref.
		String funcName = "setEmployeeCustomAttr";
		if(bLogEnabled)
			enterFucn(funcName);
		
		HashMap<String,CustomEntity> serverMap = _nsConn.getNetsuiteServerCustomList();
		if(null != iiqList)
		{
			ArrayList<CustomFieldRef> arrCFR = new ArrayList<CustomFieldRef>();
		    Iterator iter = customItemMap.entrySet().iterator();
		  	 
		    // One formatter serves all entries; each date branch applies its own pattern before
		    // parsing, so no pattern carries over.
		    SimpleDateFormat fm = new SimpleDateFormat();
		    fm.setTimeZone(TimeZone.getTimeZone("PST"));
		    
		    while(iter.hasNext())
		    {
		    	Map.Entry mEntry = (Map.Entry)iter.next();
		    	String key = (String)mEntry.getKey();
		        String value = (String)mEntry.getValue();
		        log.debug(key+" : "+value);
		        CustomEntity cetemp = serverMap.get(key);
		        
		        if(cetemp != null)
		        {
		        	OURTYPE ourtype =  cetemp.getOurType();
		        	if(ourtype == OURTYPE.BOOLEAN)
		        	{
		        		BooleanCustomFieldRef bcfr = new BooleanCustomFieldRef();
		        		bcfr.setInternalId(cetemp.getInternalID());
		        		if(value != null)
		        		{
		        			// For example 'TRUE' gives true, while 'yes' or '1' give false.
		        			if(value.equalsIgnoreCase("true"))
		        				bcfr.setValue(true);
		        			else 
		        				bcfr.setValue(false);
		        		}
		        		else
		        			bcfr.setValue(false);
		        		arrCFR.add(bcfr);
		        		
		        	}
		        	else if (ourtype == OURTYPE.STRING)
		        	{
		        		if(value != null)
		        		{
		        			StringCustomFieldRef scfr = new StringCustomFieldRef();
		        			scfr.setInternalId(cetemp.getInternalID());
		        			scfr.setValue(value);
		        			arrCFR.add(scfr);
		        		}
						else    
							log.debug("found entry for "+key+"  but ignoring as value is null");
		        	}	
		        	else if (ourtype == OURTYPE.DATE)
		        	{
		        		if(value != null)
		        		{
		        			// DATE values must look like MM/dd/yyyy; any other form fails to parse
		        			// and is dropped.
		        			fm.applyPattern("MM/dd/yyyy");
		        			DateCustomFieldRef dcfr = new DateCustomFieldRef();
	        			    dcfr.setInternalId(cetemp.getInternalID());
	        			    try
        				    {
        			    	   Date date = fm.parse(value);
                               Calendar cal= Calendar.getInstance();
                               cal.setTime(date);
                               dcfr.setValue(cal);
                               arrCFR.add(dcfr);
        				    }catch(Exception e)
        				    {
        					 log.debug("DATE Exception "+e);
        				    }
		        		}
		        	}
		        	else if (ourtype == OURTYPE.DATETIME)
		        	{
		        		if(value != null)
		        		{
		        			// A value ending in an AM/PM marker in either case is parsed with a
		        			// pattern that includes the marker, and one without it uses the same
		        			// pattern minus the marker.
		        			boolean isAMPM = value.endsWith("AM") || value.endsWith("PM") ||
		        			                 value.endsWith("am") || value.endsWith("pm"); 
		        			if(isAMPM)
		        			  fm.applyPattern("MM/dd/yyyy hh:mm:ss a");
		        			else 
		        				fm.applyPattern("MM/dd/yyyy hh:mm:ss");
		        			DateCustomFieldRef dcfr = new DateCustomFieldRef();
	        			    dcfr.setInternalId(cetemp.getInternalID());
	        			    try
        				    {
        			    	   Date date = fm.parse(value);
                               Calendar cal= Calendar.getInstance();
                               cal.setTime(date);
                               dcfr.setValue(cal);
                               arrCFR.add(dcfr);
        				    }catch(Exception e)
        				    {
        					 log.debug("DATETIME Exception "+e);
        				    }
		        		}	
		        	}
		        	else if (ourtype == OURTYPE.TIME)
		        	{
		        		if(value != null)
		        		{
		        			// TIME follows the same marker rule with hour and minute only, and the
		        			// parsed Date falls on the formatter's base day because the pattern
		        			// has no date fields.
		        			boolean isAMPM = value.endsWith("AM") || value.endsWith("PM") ||
		        			                 value.endsWith("am") || value.endsWith("pm"); 
		        			if(isAMPM)
		        			  fm.applyPattern("hh:mm a");
		        			else 
		        				fm.applyPattern("hh:mm");
		        			DateCustomFieldRef dcfr = new DateCustomFieldRef();
	        			    dcfr.setInternalId(cetemp.getInternalID());
	        			    try
        				    {
        			    	   Date date = fm.parse(value);
                               Calendar cal= Calendar.getInstance();
                               cal.setTime(date);
                               dcfr.setValue(cal);
                               arrCFR.add(dcfr);
        				    }catch(Exception e)
        				    {
        					 log.debug("TIME Exception "+e);
        				    }
		        		}	
		        	}
		        }
		        else
		        	log.debug("cetemp = NULL for key "+key);
		    }
		    
		    // The custom field list is replaced only when at least one ref was built; otherwise
		    // emp keeps the list it already had.
		    if(!(arrCFR.isEmpty()))
		    {
			    CustomFieldRef[] ia = new CustomFieldRef[arrCFR.size()];
			    ia = arrCFR.toArray(ia);
			    CustomFieldList cfl = new CustomFieldList();
			    cfl.setCustomField(ia);
			    emp.setCustomFieldList(cfl);	
		    }	
		}
		if(bLogEnabled)
			exitFucn(funcName);
	 }
     /**
      * Removes the roles whose internal ids appear in grpList from the employee's current role
      * list, keeping the rest in order, and sets the result with replaceAll so the server treats
      * it as the full list. When no role is left, giveAccess is set false. Nothing changes when
      * the employee has no role list or grpList is null.
      */
     public void deleteEmployeeRoles(List  grpList, Employee employee) throws Exception
     { 
       String funcName = "deleteEmployeeRoles";
       if(bLogEnabled)
			enterFucn(funcName);
       
      EmployeeRolesList erl = employee.getRolesList();
      
      if( null != erl  && (grpList != null))
	  {
        EmployeeRoles[] currentRoles = (EmployeeRoles[]) erl.getRoles();
	
	    if(null != currentRoles)
			{
		     // The first loop only logs the current roles.
		     int count = currentRoles.length;
		     EmployeeRoles empRoles = null;
		     for(int i=0; i < count; i++)
		     {
		    	 empRoles = currentRoles[i];
		    	 log.debug("empRoles "+empRoles.getSelectedRole().getName()+ " id  "+empRoles.getSelectedRole().getInternalId());
		     } 
		     ArrayList<EmployeeRoles> ar =  new ArrayList<EmployeeRoles>();
		     
		    for(int i=0; i < currentRoles.length; i++)
		     {
			     EmployeeRoles single = currentRoles[i];
			     String id = (String)single.getSelectedRole().getInternalId();
			     // contains uses equals, so a String '5' in grpList removes role id '5' but an
			     // Integer 5 would not.
			     if(grpList.contains(id))
			     {
			    	 log.debug("Not adding <" + id+"> to the new EmployeeRoles list");
			     }
			     else
			     {
			    	 ar.add(single);
			     }
		     } 
		    log.debug("New size of AR is  "+ar.size());
		    EmployeeRoles[] tempArr = new EmployeeRoles[ar.size()];
		    EmployeeRolesList newerl = new EmployeeRolesList();
		    tempArr = ar.toArray(tempArr);
		    newerl.setRoles(tempArr);
		    // replaceAll makes the filtered list replace the roles on the server instead of being
		    // merged into them.
		    newerl.setReplaceAll(true);
			employee.setRolesList(newerl);
			if(ar.size()==0)
			{
				log.debug("No more roles for employee  "+employee.getEntityId());
				employee.setGiveAccess(Boolean.FALSE);  
			}
			
			  
	    	} 
		
	  } 
      
      if(bLogEnabled)
			exitFucn(funcName);
     }   
     
  /**
   * Builds a role list from grpList, one EmployeeRoles per id in order, each with a RecordRef that
   * carries only the internal id, and sets it on emp without replaceAll. An empty grpList leaves
   * emp's roles unchanged, and every element must be a String.
   */
  public void fillEmployeeRoleList (List grpList, Employee emp) throws Exception
  {
     
    String funcName = "fillEmployeeRoleList";
	if(bLogEnabled)
		enterFucn(funcName);
    if(!grpList.isEmpty())
    {
        RecordRef ref = null;
    	int _size = grpList.size();
    	EmployeeRoles[] array = new EmployeeRoles[_size];
    	
    	for(int count = 0; count < _size; count++)
    	{
    		String groupId = (String)grpList.get(count);
    		log.debug("Group internal id is "+groupId);
    		ref = new RecordRef();
    		ref.setInternalId(groupId);
    		EmployeeRoles er = new EmployeeRoles();
    		er.setSelectedRole(ref);
    		array[count] = er;
    	}
	EmployeeRolesList erl = new EmployeeRolesList();
    erl.setRoles(array);
    emp.setRolesList(erl);
    }
	if(bLogEnabled)
		exitFucn(funcName);
  }

	/**
	 * Finds the internal id for an entity id through an exact-match search. No match or a failed
	 * search gives ObjectNotFoundException, more than one match gives ConnectorException, and
	 * other exceptions are wrapped in ConnectorException. An empty employeeID adds no criterion,
	 * so any search result with more than one record ends in ConnectorException.
	 */
	public String fetchInternalIdOfEmployee(String employeeID) throws ObjectNotFoundException, ConnectorException
	{
		if(bLogEnabled)
			enterFucn("fetchInternalIdOfEmployee");
		Record[] recordsArray = null;
		Employee emp;
		String idOfEmployee=null;
		try {
			EmployeeSearchBasic searchEmp = new EmployeeSearchBasic();
			if (!employeeID.equals("")){
				SearchStringField entityId = new SearchStringField();
				entityId.setOperator(SearchStringFieldOperator.is);
				entityId.setSearchValue(employeeID);
				searchEmp.setEntityId(entityId);
			}
			SearchResult result = _port.search(searchEmp);
			if(result.getStatus().isIsSuccess()) {
				RecordList recordList;
				try {
					recordList = result.getRecordList();
					recordsArray = recordList.getRecord();
				}
				catch( Exception e) {
					// An exception while reading the record list, such as a null list, is reported
					// as ObjectNotFoundException.
					if(bLogEnabled)
					  log.debug("Error : " + e);
					throw new ObjectNotFoundException(employeeID);
				}
				if(recordsArray == null || recordsArray.length == 0)
					throw new ObjectNotFoundException(employeeID);
				if(recordsArray.length > 1)
				{
					if(bLogEnabled)
					  log.debug("Error : There are more than one user with same Entity id");
					throw new ConnectorException("There are more than one user with same Entity id");
				}
				// Exactly one record remains here, and the cast treats it as an Employee.
				Record records = recordList.getRecord(0);
				if(null != records)
				{
					emp = ((Employee)records);
					idOfEmployee = emp.getInternalId();
				}
				
			} else {
				if(bLogEnabled)
				  log.debug("   ERROR : " + getStatusDetails(result.getStatus()));
				throw new ObjectNotFoundException(" with internal id " + employeeID);
			}
		}
		catch (ObjectNotFoundException e)
		{
			if(bLogEnabled)
			  log.debug("Exception ",e);
			throw e;
		}
		catch (ConnectorException e)
		{    
			if(bLogEnabled)
			  log.debug("Exception ",e);
			throw e;
		}
		catch (Exception e)
		{
			if(bLogEnabled)
			  log.debug("Exception ",e);
			throw new ConnectorException(e);
		}
			
		if(bLogEnabled)
			exitFucn("fetchInternalIdOfEmployee");
		return idOfEmployee;
	}
	
	/**
	 * Searches for an exact match of the value in employeeID against the email field and returns
	 * the single match. It returns null when nothing matches or the search status fails. More than
	 * one match throws ConnectorException, and any other exception is wrapped in
	 * ConnectorException.
	 */
	public Employee fetchEmpUsingEmail(String employeeID) throws Exception
	{
		if(bLogEnabled)
			enterFucn("fetchEmpUsingEmail");
		Employee empData = null;
		try {
			EmployeeSearchBasic searchEmp = new EmployeeSearchBasic();
			if (!employeeID.equals(""))
			{
				SearchStringField entityId = new SearchStringField();
				entityId.setOperator(SearchStringFieldOperator.is);
				entityId.setSearchValue(employeeID);
				searchEmp.setEmail(entityId);

			}

			SearchResult result = _port.search(searchEmp);
			if(result.getStatus().isIsSuccess()) {

				RecordList recordList = result.getRecordList();  
				// A null record list is treated like an empty result instead of throwing.
				Record[] recordsArray = (recordList == null) ? null : recordList.getRecord();
				if(recordsArray != null && recordsArray.length > 1)
				{
					if(bLogEnabled)
						log.debug("There are more than one user with same email id");
					throw new ConnectorException("There are more than one user with same email id");
				}
				Record records = (recordsArray == null || recordsArray.length == 0) ? null : recordsArray[0];
				if(records != null)        
				     empData = ((Employee)records);
			} else {
				if(bLogEnabled)
					log.debug("   ERROR : " + getStatusDetails(result.getStatus()));
			}
		}
		catch (ConnectorException e)
		{
			if(bLogEnabled)
				log.debug("  ConnectorException ERROR : ", e );
			throw e;
		}
	    catch (Exception e)
	    {
	    	if(bLogEnabled)
				log.debug("  Generic ERROR : ", e );
	    	throw new ConnectorException(e);
	    }
		
		if(bLogEnabled)
			exitFucn("fetchEmpUsingEmail");

		return empData;

	}  
	/**
	 * Formats each status detail as '[Code=<code>] <message>' on its own line; callers look for
	 * error codes by substring in this text. No details give an empty string, and a null status
	 * gives a fixed placeholder.
	 */
	public String getStatusDetails(Status status)
	{
		if (status == null) {
			return "empty status object";
		}
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < status.getStatusDetail().length; i++ ) {
			sb.append( "[Code=" + status.getStatusDetail()[i].getCode() + "] " + status.getStatusDetail()[i].getMessage() + "\n");
		}
		return( sb.toString() );
	}
    /**
     * Reports the flag that cleanup resets to false.
     */
    public boolean getNoAccessToServer()
    {
    	return noServerAccess;
    }
    /**
     * Only stores the flag; no method shown here checks it before a server call.
     */
    public void setNoAccessToServer(boolean value)
    {
    	noServerAccess = value;
    }
    /**
     * Writes an entry line; callers guard it with bLogEnabled.
     */
    public void enterFucn(String functionName)
	{
		log.debug("Entering function " + functionName +"  ...............");
	}
	/**
	 * Writes an exit line; a method that throws skips it.
	 */
	public void exitFucn(String functionName)
	{
		log.debug("Exiting function " + functionName +"  ...............");
	}
    /**
     * Resets paging state, the access flag and logging, and drops the port, so setConnectionPort
     * must be called again before further server calls; internalID, updateErrorMessage and the
     * cached maps are kept.
     */
    public void cleanup()
    {
   	 employeeSearchResult = null;
   	 noServerAccess = false;
   	 s_bIsMore = true;
   	 _port = null;
   	 bLogEnabled = false;
    }
    /**
     * Fetches the page after the one held in the given result, using its search id and page index
     * plus one.
     */
    public SearchResult searchMore(SearchResult employeeSearchResult) throws RemoteException, ExceededUsageLimitFault,
	 UnexpectedErrorFault, InvalidSessionFault, ExceededRecordCountFault {
		return _port.searchMoreWithId(employeeSearchResult.getSearchId(),
				employeeSearchResult.getPageIndex().intValue()+1);
	}
	/**
	 * Fetches a given page number of an existing search by its id; iterateEmployees uses this
	 * overload for pages after the first.
	 */
	public SearchResult searchMore(SearchResult employeeSearchResult, int s_nIterate_page)
    throws RemoteException, ExceededUsageLimitFault, UnexpectedErrorFault,
            InvalidSessionFault, ExceededRecordCountFault
    {
        return _port.searchMoreWithId(employeeSearchResult.getSearchId(),  s_nIterate_page);
    }

}
