/*
 * Builds the pieces of Workday worker and organization requests for an aggregation run, from
 * configuration maps, lists and dates. A response group and a worker criteria object are made from
 * string flags first. Later calls add to those same objects: transaction-log criteria with date
 * windows for future and past-terminated workers, or the organization to filter on. Organization
 * listing is paged: createFetchOrganizationListRequest builds one page request, and
 * prepareOrganizationListFromResponse folds each response into a shared WorkDayVariablesUtility.
 * That object holds the current page, total pages, the continue flag and the collected reference
 * IDs. setRequestToFetchWorkersViaOrganization then reads those IDs back one at a time through
 * currentOrganizationIndex.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Count_type1;
import workday.com.Effective_And_Updated_DateTime_DataType;
import workday.com.External_Field_and_Parameter_Initialization_ProviderObjectIDType;
import workday.com.External_Field_and_Parameter_Initialization_ProviderObjectType;
import workday.com.External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration;
import workday.com.Field_And_Parameter_Criteria_DataType;
import workday.com.Get_Organizations_Request;
import workday.com.Get_Organizations_RequestType;
import workday.com.Get_Organizations_Response;
import workday.com.Get_Organizations_ResponseType;
import workday.com.OrganizationObjectIDType;
import workday.com.OrganizationObjectType;
import workday.com.OrganizationReferenceEnumeration;
import workday.com.Organization_Request_CriteriaType;
import workday.com.Organization_Response_DataType;
import workday.com.Organization_Response_GroupType;
import workday.com.Organization_TypeObjectIDType;
import workday.com.Organization_TypeObjectType;
import workday.com.Organization_TypeReferenceEnumeration;
import workday.com.Organization_WWSType;
import workday.com.Organization_WWS_DataType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Response_ResultsType;
import workday.com.Total_Pages_type1;
import workday.com.Transaction_Log_CriteriaType;
import workday.com.Transaction_Log_CriteriaTypeChoice_type0;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Transaction_Type_ReferencesType;
import workday.com.WorkerObjectIDType;
import workday.com.WorkerObjectType;
import workday.com.WorkerReferenceEnumeration;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Request_ReferencesType;
import workday.com.Worker_Response_GroupType;

/**
 * Has no instance state: every method is static and either returns a newly built request object or
 * changes the criteria or response group passed in. Paging and organization progress live in the
 * caller's WorkDayVariablesUtility, not here.
 */
public class WorkDayFullAggregationRequest {
	
	/**
	 * The methods share this logger. Some calls are wrapped in isTraceEnabled or isDebugEnabled so
	 * the message string is only built when that level is on.
	 */
	private static Log _log = LogFactory.getLog(WorkDayFullAggregationRequest.class);
	
	/**
	 * Maps each response-group flag from responseGroupMap by its exact key, with a fixed default
	 * when the key is missing or empty. Include_Photo comes only from isIncludePhotos and ignores
	 * the map. A non-empty value goes through Boolean.parseBoolean, so only "true" (in any case)
	 * gives true. For example "yes" or "1" gives false, not the default.
	 */
	public static Worker_Response_GroupType setResponseGroupFilter(Map<String, String> responseGroupMap, boolean isIncludePhotos){
		Worker_Response_GroupType workerResponseGroupType = new Worker_Response_GroupType();

		// The guard keeps responseGroupMap.toString from running when trace is off. A null map
		// would still fail on the first get below.
		if(_log.isTraceEnabled()){
			_log.trace("Workday response filters configured "+responseGroupMap.toString());
		}
		// These first four exclusion flags default to false, so companies, company hierarchies,
		// cost-center hierarchies and cost centers stay in the response unless the map asks for
		// them to be excluded.
		workerResponseGroupType.setExclude_Companies(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Companies"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Companies")):false);
		workerResponseGroupType.setExclude_Company_Hierarchies(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Company_Hierarchies"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Company_Hierarchies")):false);
		workerResponseGroupType.setExclude_Cost_Center_Hierarchies(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Cost_Center_Hierarchies"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Cost_Center_Hierarchies")):false);
		workerResponseGroupType.setExclude_Cost_Centers(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Cost_Centers"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Cost_Centers")):false);
		workerResponseGroupType.setExclude_Custom_Organizations(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Custom_Organizations"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Custom_Organizations")):false);
		// From here the Exclude_ flags default to true, so location and region hierarchies, matrix
		// organizations, support-role data, pay groups, regions and teams are left out unless the
		// map says "false".
		workerResponseGroupType.setExclude_Location_Hierarchies(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Location_Hierarchies"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Location_Hierarchies")):true);
		workerResponseGroupType.setExclude_Matrix_Organizations(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Matrix_Organizations"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Matrix_Organizations")):true);
		workerResponseGroupType.setExclude_Organization_Support_Role_Data(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Organization_Support_Role_Data"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Organization_Support_Role_Data")):true);
		workerResponseGroupType.setExclude_Pay_Groups(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Pay_Groups"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Pay_Groups")):true);
		workerResponseGroupType.setExclude_Region_Hierarchies(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Region_Hierarchies"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Region_Hierarchies")):true);
		workerResponseGroupType.setExclude_Regions(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Regions"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Regions")):true);
		workerResponseGroupType.setExclude_Teams(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Teams"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Teams")):true);
		// Include_ flags default to true. Include_Benefit_Enrollments and
		// Include_Worker_Documents, further down, are the only ones here that default to false.
		workerResponseGroupType.setInclude_Account_Provisioning(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Account_Provisioning"))? Boolean.parseBoolean(responseGroupMap.get("Include_Account_Provisioning")):true);
		workerResponseGroupType.setInclude_Background_Check_Data(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Background_Check_Data"))? Boolean.parseBoolean(responseGroupMap.get("Include_Background_Check_Data")):true);
		workerResponseGroupType.setInclude_Benefit_Enrollments(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Benefit_Enrollments"))? Boolean.parseBoolean(responseGroupMap.get("Include_Benefit_Enrollments")):false);
		workerResponseGroupType.setInclude_Career(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Career"))? Boolean.parseBoolean(responseGroupMap.get("Include_Career")):true);
		workerResponseGroupType.setInclude_Compensation(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Compensation"))? Boolean.parseBoolean(responseGroupMap.get("Include_Compensation")):true);
		workerResponseGroupType.setInclude_Development_Items(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Development_Items"))? Boolean.parseBoolean(responseGroupMap.get("Include_Development_Items")):true);
		workerResponseGroupType.setInclude_Employee_Contract_Data(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Employee_Contract_Data"))? Boolean.parseBoolean(responseGroupMap.get("Include_Employee_Contract_Data")):true);
		workerResponseGroupType.setInclude_Employee_Review(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Employee_Review"))? Boolean.parseBoolean(responseGroupMap.get("Include_Employee_Review")):true);
		workerResponseGroupType.setInclude_Employment_Information(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Employment_Information"))? Boolean.parseBoolean(responseGroupMap.get("Include_Employment_Information")):true);
		workerResponseGroupType.setInclude_Feedback_Received(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Feedback_Received"))? Boolean.parseBoolean(responseGroupMap.get("Include_Feedback_Received")):true);
		workerResponseGroupType.setInclude_Goals(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Goals"))? Boolean.parseBoolean(responseGroupMap.get("Include_Goals")):true);
		workerResponseGroupType.setInclude_Management_Chain_Data(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Management_Chain_Data"))? Boolean.parseBoolean(responseGroupMap.get("Include_Management_Chain_Data")):true);
		workerResponseGroupType.setInclude_Organizations(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Organizations"))? Boolean.parseBoolean(responseGroupMap.get("Include_Organizations")):true);
		workerResponseGroupType.setInclude_Personal_Information(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Personal_Information"))? Boolean.parseBoolean(responseGroupMap.get("Include_Personal_Information")):true);
		workerResponseGroupType.setInclude_Qualifications(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Qualifications"))? Boolean.parseBoolean(responseGroupMap.get("Include_Qualifications")):true);
		workerResponseGroupType.setInclude_Reference(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Reference"))? Boolean.parseBoolean(responseGroupMap.get("Include_Reference")):true);
		workerResponseGroupType.setInclude_Related_Persons(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Related_Persons"))? Boolean.parseBoolean(responseGroupMap.get("Include_Related_Persons")):true);
		workerResponseGroupType.setInclude_Roles(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Roles"))? Boolean.parseBoolean(responseGroupMap.get("Include_Roles")):true);
		// Supervisory organizations are excluded by default as well, like the other
		// organization-type exclusions above.
		workerResponseGroupType.setExclude_Supervisory_Organizations(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Supervisory_Organizations"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Supervisory_Organizations")):true);
		// There are three levels of precedence. An explicit Include_Benefit_Eligibility wins.
		// Otherwise the inverse of the lower-camel key excludeBenefitEligibility is used.
		// Otherwise the default is true. For example, with only excludeBenefitEligibility="true"
		// present, the flag is set to false.
		workerResponseGroupType.setInclude_Benefit_Eligibility(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Benefit_Eligibility"))? Boolean.parseBoolean(responseGroupMap.get("Include_Benefit_Eligibility")): Util.isNotNullOrEmpty(responseGroupMap.get("excludeBenefitEligibility"))? !Boolean.parseBoolean(responseGroupMap.get("excludeBenefitEligibility")):true);
		// The photo flag comes from the caller's boolean rather than the map, so a map entry named
		// Include_Photo has no effect.
		workerResponseGroupType.setInclude_Photo(isIncludePhotos);
		workerResponseGroupType.setInclude_Skills(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Skills"))? Boolean.parseBoolean(responseGroupMap.get("Include_Skills")):true);
		workerResponseGroupType.setInclude_Succession_Profile(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Succession_Profile"))? Boolean.parseBoolean(responseGroupMap.get("Include_Succession_Profile")):true);	
		workerResponseGroupType.setInclude_Talent_Assessment(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Talent_Assessment"))? Boolean.parseBoolean(responseGroupMap.get("Include_Talent_Assessment")):true);
		workerResponseGroupType.setInclude_User_Account(Util.isNotNullOrEmpty(responseGroupMap.get("Include_User_Account"))? Boolean.parseBoolean(responseGroupMap.get("Include_User_Account")):true);	
		workerResponseGroupType.setInclude_Worker_Documents(Util.isNotNullOrEmpty(responseGroupMap.get("Include_Worker_Documents"))? Boolean.parseBoolean(responseGroupMap.get("Include_Worker_Documents")):false);	
		// These lines log the values actually set, defaults included, not the raw map entries.
		// They show what will be sent when a map key is misspelled or missing.
		_log.debug("Domain Filter parameter values after setting to request");
		_log.debug("Exclude_Companies : "+workerResponseGroupType.getExclude_Companies());
		_log.debug("Exclude_Company_Hierarchies : "+workerResponseGroupType.getExclude_Company_Hierarchies());
		_log.debug("Exclude_Cost_Center_Hierarchies : "+workerResponseGroupType.getExclude_Cost_Center_Hierarchies());
		_log.debug("Exclude_Cost_Centers : "+workerResponseGroupType.getExclude_Cost_Centers());
		_log.debug("Exclude_Custom_Organizations : "+workerResponseGroupType.getExclude_Custom_Organizations());
		_log.debug("Exclude_Location_Hierarchies : "+workerResponseGroupType.getExclude_Location_Hierarchies());
		_log.debug("Exclude_Matrix_Organizations : "+workerResponseGroupType.getExclude_Matrix_Organizations());
		_log.debug("Exclude_Organization_Support_Role_Data : "+workerResponseGroupType.getExclude_Organization_Support_Role_Data());
		_log.debug("Exclude_Pay_Groups : "+workerResponseGroupType.getExclude_Pay_Groups());
		_log.debug("Exclude_Region_Hierarchies : "+workerResponseGroupType.getExclude_Region_Hierarchies());
		_log.debug("Exclude_Regions : "+workerResponseGroupType.getExclude_Regions());
		_log.debug("Exclude_Teams : "+workerResponseGroupType.getExclude_Teams());
		_log.debug("Include_Account_Provisioning : "+workerResponseGroupType.getInclude_Account_Provisioning());
		_log.debug("Include_Background_Check_Data : "+workerResponseGroupType.getInclude_Background_Check_Data());
		_log.debug("Include_Benefit_Enrollments : "+workerResponseGroupType.getInclude_Benefit_Enrollments());
		_log.debug("Include_Career : "+workerResponseGroupType.getInclude_Career());
		_log.debug("Include_Compensation : "+workerResponseGroupType.getInclude_Compensation());
		_log.debug("Include_Development_Items : "+workerResponseGroupType.getInclude_Development_Items());
		_log.debug("Include_Employee_Contract_Data : "+workerResponseGroupType.getInclude_Employee_Contract_Data());
		_log.debug("Include_Employee_Review : "+workerResponseGroupType.getInclude_Employee_Review());
		_log.debug("Include_Employment_Information : "+workerResponseGroupType.getInclude_Employment_Information());
		_log.debug("Include_Feedback_Received : "+workerResponseGroupType.getInclude_Feedback_Received());
		_log.debug("Include_Goals : "+workerResponseGroupType.getInclude_Goals());
		_log.debug("Include_Management_Chain_Data : "+workerResponseGroupType.getInclude_Management_Chain_Data());
		_log.debug("Include_Organizations : "+workerResponseGroupType.getInclude_Organizations());
		_log.debug("Include_Personal_Information : "+workerResponseGroupType.getInclude_Personal_Information());
		_log.debug("Include_Qualifications : "+workerResponseGroupType.getInclude_Qualifications());
		_log.debug("Include_Reference : "+workerResponseGroupType.getInclude_Reference());
		_log.debug("Include_Related_Persons : "+workerResponseGroupType.getInclude_Related_Persons());
		_log.debug("Include_Roles : "+workerResponseGroupType.getInclude_Roles());
		_log.debug("Exclude_Supervisory_Organizations : "+workerResponseGroupType.getExclude_Supervisory_Organizations());
		_log.debug("Include_Benefit_Eligibility : "+workerResponseGroupType.getInclude_Benefit_Eligibility());
		_log.debug("Include_Photo : "+workerResponseGroupType.getInclude_Photo());
		_log.debug("Include_Skills : "+workerResponseGroupType.getInclude_Skills());
		_log.debug("Include_Succession_Profile : "+workerResponseGroupType.getInclude_Succession_Profile());
		_log.debug("Include_Talent_Assessment : "+workerResponseGroupType.getInclude_Talent_Assessment());
		_log.debug("Include_User_Account : "+workerResponseGroupType.getInclude_User_Account());
		_log.debug("Include_Worker_Documents : "+workerResponseGroupType.getInclude_Worker_Documents());
			
		return workerResponseGroupType;
	}
	
	/**
	 * Takes worker-type exclusions from the same string map, using the same parse-or-default rule.
	 * Both contingent workers and employees default to false, so both are included. Inactive
	 * workers are controlled only by the excludeInactiveWorkers argument. The returned object is
	 * the one the future and past-termination methods later add transaction-log criteria to.
	 */
	public static Worker_Request_CriteriaType setRequestCriteria(Map<String, String> responseGroupMap, boolean excludeInactiveWorkers){
		Worker_Request_CriteriaType workerRequestCriteria = new Worker_Request_CriteriaType();
		workerRequestCriteria.setExclude_Contingent_Workers(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Contingent_Workers"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Contingent_Workers")):false);
		workerRequestCriteria.setExclude_Employees(Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Employees"))? Boolean.parseBoolean(responseGroupMap.get("Exclude_Employees")):false);	
		workerRequestCriteria.setExclude_Inactive_Workers(excludeInactiveWorkers);
		_log.debug("Exclude_Contingent_Workers : "+workerRequestCriteria.getExclude_Contingent_Workers());
		_log.debug("Exclude_Employees : "+workerRequestCriteria.getExclude_Employees());
		_log.debug("Exclude_Inactive_Workers : "+workerRequestCriteria.getExclude_Inactive_Workers());
		return workerRequestCriteria;
	}
	
	/**
	 * Returns null when Util.isEmpty reports the list as empty, so callers must handle a missing
	 * field-override criteria. Otherwise the result holds one provider reference per ID, in list
	 * order. Duplicates are kept, so two equal IDs give two references.
	 */
	public static Field_And_Parameter_Criteria_DataType setIntegrationSystem(List<String> integrationSystemID){
		if(!Util.isEmpty(integrationSystemID)){
			int count = 0;
			Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = new Field_And_Parameter_Criteria_DataType();
			// The array is sized from the list, and count fills it in order, so every slot is set
			// once the loop ends.
			External_Field_and_Parameter_Initialization_ProviderObjectType[] providerRefType = new External_Field_and_Parameter_Initialization_ProviderObjectType[integrationSystemID.size()];
			// A single enumeration instance, typed as Integration_System_ID, is shared by every ID
			// object built in the loop.
			External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration externalFieldAndParamenum = new External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration();
			externalFieldAndParamenum.setExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration("Integration_System_ID");
			for(String IntegrationSysID : integrationSystemID){
				External_Field_and_Parameter_Initialization_ProviderObjectType provRefType = new External_Field_and_Parameter_Initialization_ProviderObjectType();
				provRefType.setDescriptor("Field Override Configuration");
				External_Field_and_Parameter_Initialization_ProviderObjectIDType extFieldIDType = new External_Field_and_Parameter_Initialization_ProviderObjectIDType();
				// Each provider reference carries exactly one ID, wrapped in a one-element array.
				External_Field_and_Parameter_Initialization_ProviderObjectIDType[] extFieldId = new External_Field_and_Parameter_Initialization_ProviderObjectIDType[1];
				extFieldIDType.setType(externalFieldAndParamenum);
				extFieldIDType.setString(IntegrationSysID);
				extFieldId[0] = extFieldIDType;
				provRefType.setID(extFieldId);
				providerRefType[count] = provRefType;
				count++;
			}
			fieldAndParamCriteriaDataType.setProvider_Reference(providerRefType);
			return fieldAndParamCriteriaDataType;
		}
		return null;
	}
	
	/**
	 * Builds a reference to a single worker. workerType becomes the ID type enumeration and
	 * employeeID its value, so the pair must match, such as an ID type together with an ID of that
	 * type. The result always holds exactly one worker reference.
	 */
	public static Worker_Request_ReferencesType setIndiviualWorkerRequest(String workerType,String employeeID){
		
		Worker_Request_ReferencesType workerRequestRefType = new Worker_Request_ReferencesType();
		WorkerObjectType workerObjType = new WorkerObjectType();
		WorkerObjectIDType workerObjectIdType = new WorkerObjectIDType();
		WorkerReferenceEnumeration refenumeration = new WorkerReferenceEnumeration();
		refenumeration.setWorkerReferenceEnumeration(workerType);
		workerObjectIdType.setType(refenumeration);
		workerObjectIdType.setString(employeeID);
		workerObjType.addID(workerObjectIdType);					
		WorkerObjectType[] WorkerObjectTypeArray = new WorkerObjectType[1];
		WorkerObjectTypeArray[0] = workerObjType;		
		workerRequestRefType.setWorker_Reference(WorkerObjectTypeArray);	
		
		return workerRequestRefType;
	}

	/**
	 * Adds a transaction-log window to workerRequestCriteria for business processes whose
	 * effective date is after the last aggregation, and turns on transaction-log data in
	 * workerResponseGroupType. It changes both arguments rather than returning anything, so the
	 * caller must send those same objects.
	 */
	public static void setFutureWorkerRequest(int futureOffset, Date lastDateOfAggregation,
			String serverTimeZone,List<String> futureBusinessProcesses , Worker_Request_CriteriaType workerRequestCriteria,
			Worker_Response_GroupType workerResponseGroupType) {
		
		// Two separate calendars are needed because the window start and end are each set and
		// shifted on their own object.
		Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		
		// The end of the window starts from getEndOfDay applied to the current date in
		// serverTimeZone. futureOffset days are then added. For example, with today as day D and
		// an offset of 30, the window ends at the end of day D+30.
		Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through,  WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
		effective_through.setTime(currentAggregationDate);
		effective_through.add(Calendar.DATE, futureOffset);
		
		// The start is the beginning of the day after the last aggregation date. With last
		// aggregation on day L, it is the start of L+1. Reassigning lastDateOfAggregation only
		// changes the local copy.
		if (lastDateOfAggregation != null) {
			lastDateOfAggregation = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastDateOfAggregation);
			effective_from.setTime(lastDateOfAggregation);
			effective_from.add(Calendar.DATE, 1);
		} else {
			currentAggregationDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, currentAggregationDate);
			effective_from.setTime(currentAggregationDate);
			effective_from.add(Calendar.DATE, 1);
		}
		Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
		localTransaction_Date_Range_Data.setEffective_From(effective_from);
		localTransaction_Date_Range_Data.setEffective_Through(effective_through);
			
		getTransactionLogForFutureWorkers(localTransaction_Date_Range_Data,workerRequestCriteria,futureBusinessProcesses);
		// Transaction-log data must be requested in the response for the criteria added above to
		// be useful. The past-termination path below does not set this flag itself.
		workerResponseGroupType.setInclude_Transaction_Log_Data(true);	
				
	}


	/**
	 * Adds one transaction-log criteria entry of type Business_Process_Type, limited to the given
	 * date range and the listed business processes. It uses add, not set, so calling both the
	 * future and the past-termination builders on one criteria object leaves two entries. If the
	 * process list is empty, an empty type-reference list is still attached.
	 */
	public static void getTransactionLogForFutureWorkers(Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data, Worker_Request_CriteriaType workerRequestCriteria, List<String> futureBusinessProcesses) {
		
		Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();
		Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();
		Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();
		Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
		localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
		// Both the future and the past-termination paths log this message.
		_log.info("Additional Business process list to fetch future workers ");
		addTransactionLogsForBusinessProcesses(futureBusinessProcesses,localType,localTransaction_Type_References);
		localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);
		localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
		localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);
		workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
	}


	/**
	 * Appends one transaction-type reference per process name, built by WorkDayCommonHelperUtility
	 * from the name and the shared localType. If the list is empty, nothing is added.
	 */
	public static void addTransactionLogsForBusinessProcesses(List<String> futureDataBusinessProcesses, Transaction_Log_TypeReferenceEnumeration localType, Transaction_Type_ReferencesType localTransaction_Type_References) {
		if(!Util.isEmpty(futureDataBusinessProcesses)){
			_log.info("Additional Business process list to fetch future data "+futureDataBusinessProcesses);
			for(String futureProcess : futureDataBusinessProcesses){
				Transaction_Log_TypeObjectType localTransaction_Type_Reference_for_future = WorkDayCommonHelperUtility.getTransactionLogTypeObjectType(futureProcess,localType) ;
				_log.debug(futureProcess +" : Additional Business process added for future");
				localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_for_future);
			}
		}	
	}


	/**
	 * Adds a transaction-log window for past business processes, such as terminations, that ends
	 * at the last aggregation date. Unlike the future path, it does not turn on transaction-log
	 * data in workerResponseGroupType, even though that parameter is passed in.
	 */
	public static void setPastTerminatedWorkerRequest(int pastTerminationOffset, Date lastDateOfAggregation,
			String serverTimeZone,List<String> pastTerminationBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria,
			Worker_Response_GroupType workerResponseGroupType) {
		
		Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		
		// The end defaults to the end of today. If a last aggregation date is given, it moves to
		// the end of that day, so a run after last aggregation on day L ends its window at the end
		// of L.
		Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through,  WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
		effective_through.setTime(currentAggregationDate);
		if (lastDateOfAggregation != null) {
			lastDateOfAggregation = WorkDayCommonHelperUtility.getEndOfDay(effective_through, lastDateOfAggregation);
			effective_through.setTime(lastDateOfAggregation);
		} else {
			currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, currentAggregationDate);
			effective_through.setTime(currentAggregationDate);
		}
		
		// A positive offset moves the start back that many days from the date
		// intializeTransactionDate supplied, then snaps it to the start of that day. For example,
		// an offset of 7 from day D gives the start of D-7.
		if(pastTerminationOffset > 0){
			effective_from.add(Calendar.DATE, -pastTerminationOffset);
			Date startDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, effective_from.getTime());
			effective_from.setTime(startDate);
		}else{
			Calendar cal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
			cal.set(1970, 0, 1);
			Date startDate = WorkDayCommonHelperUtility.getStartOfDay(cal, cal.getTime());
			effective_from.setTime(startDate);
		}	
		
		Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
		localTransaction_Date_Range_Data.setEffective_From(effective_from);
		localTransaction_Date_Range_Data.setEffective_Through(effective_through);
			
		// This reuses the future-workers builder only to attach the criteria entry. The date
		// window it gets here was built by this method.
		getTransactionLogForFutureWorkers(localTransaction_Date_Range_Data,workerRequestCriteria,pastTerminationBusinessProcesses);
		
	}
	
	/**
	 * Wraps one organization reference ID, of type Organization_Reference_ID, in a one-element
	 * array. This is the shape setOrganization_Reference expects on the worker criteria.
	 */
	public static OrganizationObjectType[] addOrganizationIDInRequest(String currentOrganizationRefId){
		if(_log.isDebugEnabled()){
			_log.debug("fetching data for organization : "+currentOrganizationRefId);
		}
		OrganizationObjectType[] organizationObjectTypeArr = new OrganizationObjectType[1];
		OrganizationObjectType organizationObjectType = new OrganizationObjectType();
		OrganizationObjectIDType[] OrganizationObjectIDTypeArr = new OrganizationObjectIDType[1];	
		OrganizationObjectIDType organizationObjectIDType = new OrganizationObjectIDType();		
		OrganizationReferenceEnumeration organizationReferenceEnumeration = new OrganizationReferenceEnumeration();
		 organizationReferenceEnumeration.setOrganizationReferenceEnumeration("Organization_Reference_ID");
		organizationObjectIDType.setType(organizationReferenceEnumeration);
		organizationObjectIDType.setString(currentOrganizationRefId);
		OrganizationObjectIDTypeArr[0] = organizationObjectIDType;
		organizationObjectType.setID(OrganizationObjectIDTypeArr);
		organizationObjectTypeArr[0] = organizationObjectType;
		
		return organizationObjectTypeArr;
		
	}
	
	/**
	 * Builds one page of a Get_Organizations request, filtered to a single organization type ID.
	 * The caller starts pageNumber at 1, because prepareOrganizationListFromResponse reads the
	 * total page count only when currentPage is 1, and raises it between calls.
	 */
	public static Get_Organizations_Request createFetchOrganizationListRequest(int orgPageSize,String organizationTypeId,int pageNumber){

		Get_Organizations_Request get_Organizations_Request = new Get_Organizations_Request();
		Response_FilterType response_FilterType = new Response_FilterType();
		Organization_Request_CriteriaType organization_Request_CriteriaType = new Organization_Request_CriteriaType();
		Organization_Response_GroupType organization_Response_GroupType = new Organization_Response_GroupType();
		
		Get_Organizations_RequestType get_Organizations_RequestType = new Get_Organizations_RequestType();	
		Organization_TypeObjectType[] organization_TypeObjectTypeArr = new Organization_TypeObjectType[1];		
		Organization_TypeObjectType organization_TypeObjectType = new Organization_TypeObjectType();
		Organization_TypeObjectIDType[] Organization_TypeObjectIDTypeArr = new Organization_TypeObjectIDType[1];
		Organization_TypeObjectIDType organization_TypeObjectIDType = new Organization_TypeObjectIDType();
		Organization_TypeReferenceEnumeration organization_TypeReferenceEnumeration = new Organization_TypeReferenceEnumeration();	
		organization_TypeReferenceEnumeration.setOrganization_TypeReferenceEnumeration("Organization_Type_ID");
		organization_TypeObjectIDType.setType(organization_TypeReferenceEnumeration);
		organization_TypeObjectIDType.setString(organizationTypeId);
		Organization_TypeObjectIDTypeArr[0] = organization_TypeObjectIDType;
		organization_TypeObjectType.setID(Organization_TypeObjectIDTypeArr);
		organization_TypeObjectTypeArr[0] = organization_TypeObjectType;
		organization_Request_CriteriaType.setOrganization_Type_Reference(organization_TypeObjectTypeArr);
		
		Count_type1 Count_type11 = new Count_type1();
		// Both ints become BigDecimal with scale 0. Because the values are whole numbers, the
		// rounding mode never changes them: 100 stays 100.
		BigDecimal count_per_page = new BigDecimal(orgPageSize);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		Count_type11.setCount_type0(count_per_page);
		response_FilterType.setCount(Count_type11);
		
		Page_type1 page_type1 = new Page_type1();
		BigDecimal bigDecimalPageNumber = new BigDecimal(pageNumber);		
		bigDecimalPageNumber = bigDecimalPageNumber.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type1.setPage_type0(bigDecimalPageNumber);
		response_FilterType.setPage(page_type1);
		// Hierarchy, roles, staffing-restriction and supervisory data are all turned off, so each
		// organization in the response only needs the reference ID that is collected afterwards.
		organization_Response_GroupType.setInclude_Hierarchy_Data(false);
		organization_Response_GroupType.setInclude_Roles_Data(false);
		organization_Response_GroupType.setInclude_Staffing_Restrictions_Data(false);
		organization_Response_GroupType.setInclude_Supervisory_Data(false);
		get_Organizations_RequestType.setResponse_Filter(response_FilterType);
		get_Organizations_RequestType.setResponse_Group(organization_Response_GroupType);
		get_Organizations_RequestType.setRequest_Criteria(organization_Request_CriteriaType);
		get_Organizations_Request.setGet_Organizations_Request(get_Organizations_RequestType);
		if(_log.isDebugEnabled()){
			_log.debug("fetchOrganization page number :"+pageNumber+" organizationTypeId : "+organizationTypeId);
		}				
		return get_Organizations_Request;
	}
	
	
	/**
	 * Folds one page response into workVariables. It records the total page count on the first
	 * page, then moves currentPage forward or clears continueFetchOrganization, then appends the
	 * reference IDs found on this page. The caller's loop depends on that flag to stop. With three
	 * total pages, calls on pages 1 and 2 advance to 2 and 3, and the call on page 3 stops the
	 * loop.
	 */
	public static void prepareOrganizationListFromResponse(Get_Organizations_Response get_Organizations_Response, WorkDayVariablesUtility workVariables)throws Exception {
		Get_Organizations_ResponseType get_Organizations_ResponseType = null;
		Organization_Response_DataType organization_Response_DataType = null;	
		if (get_Organizations_Response != null) {
			// The response is turned into an XML element for this debug line. The string
			// concatenation is evaluated even when debug is off.
			_log.debug("Get organization response : "+get_Organizations_Response.getOMElement(Get_Organizations_Response.MY_QNAME,OMAbstractFactory.getOMFactory()));
			get_Organizations_ResponseType = get_Organizations_Response.getGet_Organizations_Response();
		}
		if(get_Organizations_ResponseType != null){
			organization_Response_DataType = get_Organizations_ResponseType.getResponse_Data();
		}	
		// The total page count is read only from the first page's response, so a later page that
		// reports a different total does not change totalOrgPage.
		if(get_Organizations_ResponseType != null && workVariables.currentPage == 1){
			Response_ResultsType response_ResultsType = get_Organizations_ResponseType.getResponse_Results();
			if (response_ResultsType != null) {
				Total_Pages_type1 total_Pages_type1 = response_ResultsType.getTotal_Pages();
				BigDecimal b = total_Pages_type1.getTotal_Pages_type0();
				workVariables.totalOrgPage = b.intValue();
			}
			if (_log.isDebugEnabled()) {
				_log.debug("fetchOrganization will make " + workVariables.totalOrgPage + " calls to fetch organization using "+workVariables.orgPageSize + " page size");
			}
		}
		// If totalOrgPage is zero or negative, for example when the first response had no results
		// section and the value was never set, fetching stops after this page.
		if (workVariables.totalOrgPage > 0 && workVariables.currentPage < workVariables.totalOrgPage) {
			workVariables.currentPage++;
		} else {
			workVariables.continueFetchOrganization = false;
		}
		Organization_WWSType[] organization_WWSTypeArr = null;
		if (organization_Response_DataType != null) {
			 organization_WWSTypeArr = organization_Response_DataType.getOrganization();
		}
		// Organizations without data or without a Reference_ID are skipped. Each remaining ID is
		// passed to addOrganizationInlist in response order.
		if (organization_WWSTypeArr != null) {
			for (Organization_WWSType organization_WWSType : organization_WWSTypeArr) {
				Organization_WWS_DataType organization_WWS_DataType = organization_WWSType.getOrganization_Data();
				if (organization_WWS_DataType != null && organization_WWS_DataType.getReference_ID() != null) {					
					workVariables.addOrganizationInlist(organization_WWS_DataType.getReference_ID());
				}
			}
		}
	}

	/**
	 * Returns the organization ID at currentOrganizationIndex, or null when nothing has been
	 * collected. List.get throws if the index is outside the list, so the caller must keep the
	 * index in range.
	 */
	public static String getCurrentOrganizationID(WorkDayVariablesUtility workVariables){
		if(!workVariables.getOrganizationlist().isEmpty()){
			return workVariables.getOrganizationlist().get(workVariables.currentOrganizationIndex);
		}		
		return null;
	}
	
	/**
	 * Points the worker criteria at the current organization, so one worker request covers one
	 * organization. The criteria is changed only when the index passes the totalOrganization check
	 * and a non-empty ID is found. Otherwise any earlier Organization_Reference on the criteria
	 * stays as it was.
	 */
	public static void setRequestToFetchWorkersViaOrganization(Worker_Request_CriteriaType workerRequestCriteria,WorkDayVariablesUtility workVariables){		
		if(workVariables.totalOrganization >= workVariables.currentOrganizationIndex){
			String currentOrgRefID = getCurrentOrganizationID(workVariables);	
			if(Util.isNotNullOrEmpty(currentOrgRefID)){
				_log.debug("Fetching data for organization no : "+workVariables.currentOrganizationIndex+ " with reference ID " + currentOrgRefID);
				OrganizationObjectType[] organizationObjectTypeArr = addOrganizationIDInRequest(currentOrgRefID);
				workerRequestCriteria.setOrganization_Reference(organizationObjectTypeArr);
			}	
		}
		
	}
}
