/*
 * Builds paged Get_Workers requests limited to the workers of a set of organizations. The
 * constructor first pages through Get_Organizations on the Human Resources stub and hands each
 * response to WorkDayFullAggregationRequest.prepareOrganizationListFromResponse, which records
 * results in the shared WorkDayVariablesUtility. It then adds the collected list size to that
 * object's running total. Each later getRequest call builds criteria like the plain active-worker
 * request, adds the organization restriction from the same variables object, and writes page,
 * count and as-of time into a request type and response filter reused across calls.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Count_type1;
import workday.com.Field_And_Parameter_Criteria_DataType;
import workday.com.Get_Organizations_Request;
import workday.com.Get_Organizations_Response;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Workday_Common_Header;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

public class WorkDayActiveWorkerViaOrganizationRequest implements WorkDayRequest{
	private static Log _log = LogFactory.getLog(WorkDayActiveWorkerViaOrganizationRequest.class);

	private Get_Workers_RequestType workerRequestType = null;
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null;
	private boolean excludeInactiveWorkers = true;
	private boolean includePhotos = false;
	private ConnectorConfig config = null;
	private int chunkCount = 100;
	/**
	 * May be null, in which case no organizations are fetched and the list keeps whatever the
	 * variables object already holds.
	 */
	private Human_ResourcesServiceStub workDayHumanResourceStub = null;
	/**
	 * Supplied by the caller; it carries the organization paging position, the collected list and
	 * the running total, read both by the fetch loop and by every later worker request.
	 */
	private WorkDayVariablesUtility workDayVariables = null;
	/**
	 * Set once at construction, so all pages share one as-of entry time; the zone defaults to UTC.
	 */
	private Calendar aggregationStartTime=null;

	public WorkDayActiveWorkerViaOrganizationRequest(Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, WorkDayVariablesUtility workVariables) throws Exception {
		this.workerRequestType = new Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		this.responseGroupMap = config.getAttribute("Configure_Response_Group") != null ?
				(Map<String, String>) config.getAttribute("Configure_Response_Group") : new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)){
			this.chunkCount = Util.atoi(chunk);
		}
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
		// Must run before the total is updated, because the total adds the list size found after
		// fetching; the addition accumulates, so instances sharing one variables object sum their
		// lists.
		prepareOrganizationList();
		workDayVariables.totalOrganization = workDayVariables.totalOrganization + workDayVariables.getOrganizationlist().size();
		_log.debug("Total Organization : "+workDayVariables.totalOrganization+" Organizationlist : "+workDayVariables.getOrganizationlist());
		aggregationStartTime=WorkDayCommonHelperUtility.intializeTransactionDate(config.getString("ServerTimeZone") != null ? config.getString("ServerTimeZone") : "UTC");
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		return createActiveWorkerViaOrganizationRequest(pageNumber);

	}

	/**
	 * Pages through organizations of one type while the variables object's
	 * continueFetchOrganization flag is true.
	 */
	public void prepareOrganizationList() {
		if(workDayHumanResourceStub == null)
			return;

		// Only a configured Organization_Page_Size replaces the page size the variables object
		// already holds.
		if(config.getString("Organization_Page_Size") !=null){
			workDayVariables.setOrgPageSize(Util.atoi(config.getString("Organization_Page_Size")));
		}

		String organizationTypeId = config.getString("Organization_Type_ID");
		// A missing or empty Organization_Type_ID falls back to COST_CENTER.
		if(Util.isNullOrEmpty(organizationTypeId)){
			organizationTypeId = "COST_CENTER";
		}
		// This loop neither clears the flag nor advances getCurrentPage; it ends only after the
		// response helper or the exception handler changes that shared state.
		while(workDayVariables.continueFetchOrganization){
			Get_Organizations_Request get_Organizations_Request = WorkDayFullAggregationRequest.createFetchOrganizationListRequest(workDayVariables.getOrgPageSize(),organizationTypeId,workDayVariables.getCurrentPage());
			try {
				_log.debug("Get organization Request : "+get_Organizations_Request.getOMElement(Get_Organizations_Request.MY_QNAME,OMAbstractFactory.getOMFactory()));
				// The common header is picked according to the version settings in the config.
				Get_Organizations_Response get_Organizations_Response=workDayHumanResourceStub.get_Organizations(get_Organizations_Request, (Workday_Common_Header) SoapServiceInvokeUtility.getWorkdayCommonHeaderAsPerVersion(config));
				WorkDayFullAggregationRequest.prepareOrganizationListFromResponse(get_Organizations_Response,workDayVariables);
			}
			catch (Exception e){
				// Any failure, including one raised inside the response helper, goes to the
				// Workday exception handler with no extra context; if the handler returns instead
				// of throwing, the loop runs again.
				WorkDayExceptionHandler.checkingWorkdayException(e, null);
			}
		}
	}

	/**
	 * Follows the same steps as the plain active-worker request, but also narrows the criteria to
	 * the organizations gathered in the constructor.
	 */
	public Get_Workers_Request createActiveWorkerViaOrganizationRequest(int pageNumber) {
		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, includePhotos);

		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));

		if (fieldAndParamCriteriaDataType != null)
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);

		// Runs after the integration-system data is attached, on the same criteria object, so both
		// restrictions end up in one request.
		WorkDayFullAggregationRequest.setRequestToFetchWorkersViaOrganization(workerRequestCriteria,workDayVariables);

		// set the requested page number
		Page_type1 page_type = new Page_type1();
		// Example: page 2 is sent as decimal 2 with scale 0; the page size is converted the same
		// way below.
		BigDecimal page_num = new BigDecimal(pageNumber);
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);

		// set up workerRequestType with requested workers
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(page_type);

		Count_type1 count_of_account = new Count_type1();

		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);

		responseFilter.setCount(count_of_account);
		responseFilter.setAs_Of_Entry_DateTime(aggregationStartTime);


		workerRequestType.setRequest_Criteria(workerRequestCriteria);

		// Set the response group info.
		workerRequestType.setResponse_Group(workerResponseGroupType);

		// set the response filter on the request type
		workerRequestType.setResponse_Filter(responseFilter);

		workerRequest.setGet_Workers_Request(workerRequestType);

		return workerRequest;
	}
	
}
