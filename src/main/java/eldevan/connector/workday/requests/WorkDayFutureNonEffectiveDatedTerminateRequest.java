/*
 * Builds paged Get_Workers requests for workers whose termination events lie in the future. It
 * combines the shared criteria, response group and integration-system filter from
 * WorkDayFullAggregationRequest with delta criteria from WorkDayDeltaAggregationRequests. The
 * constructor reads configuration once and fills the business process list. Each getRequest call
 * then reloads the last aggregation date and effective date offset before building the page. The
 * same Get_Workers_RequestType and Response_FilterType instances are held in fields and set again
 * on every call, so every returned request is given those shared objects.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Count_type1;
import workday.com.Field_And_Parameter_Criteria_DataType;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

public class WorkDayFutureNonEffectiveDatedTerminateRequest implements WorkDayRequest{
	private static Log _log = LogFactory.getLog(WorkDayFutureNonEffectiveDatedTerminateRequest.class);
	private Get_Workers_RequestType workerRequestType = null;
	private Response_FilterType responseFilter = null;
	/**
	 * Comes from the "Configure_Response_Group" attribute, or is an empty map when that attribute
	 * is absent, and it drives both the criteria and the response group helpers.
	 */
	private Map<String,String> responseGroupMap = null;
	/**
	 * Neither flag is reassigned in this class, so false is passed on every request.
	 */
	private boolean excludeInactiveWorkers = false;
	private boolean includePhotos = false;
	private ConnectorConfig config=null;
	/**
	 * Page size sent as the response count; it stays 100 unless "ChunkSize" is set, so "250" gives
	 * 250 workers per page.
	 */
	private int chunkCount = 100;
	private Date lastAggregationDate = null;
	private int futureOffset =0;
	/**
	 * Filled once by the constructor; it stays empty when future terminations are skipped or no
	 * events are found.
	 */
	private List<String> futureBusinessProcesses =new ArrayList<String>();


	public WorkDayFutureNonEffectiveDatedTerminateRequest(ConnectorConfig config) throws Exception
	{
		this.workerRequestType = new  Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// Must run after config is stored, because it reads the termination settings from it.
		this.prepareFutureBusinessProcessList();
		this.responseGroupMap = config.getAttribute("Configure_Response_Group")!=null
				? (Map<String,String>)config.getAttribute("Configure_Response_Group"):new HashMap<String,String>();	
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk))
			chunkCount = Util.atoi(chunk);
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber)  {
		setInitialParameters();
		return createFutureNonEffectiveDatedDeltaRequest(pageNumber);
	}
	
	public Get_Workers_Request createFutureNonEffectiveDatedDeltaRequest(int pageNumber) {
		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, this.excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, this.includePhotos);
		// "IntegrationSystemID" is split as comma-separated text; when the helper returns null,
		// the criteria get no field and parameter data.
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)config.getAttribute("IntegrationSystemID")));
		if(fieldAndParamCriteriaDataType!=null)
		{
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		}
		// The as-of effective date is derived from futureOffset and the configured server time
		// zone, and the same time zone is handed to the delta criteria below.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(this.futureOffset,WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));
		WorkDayDeltaAggregationRequests.setFutureNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
				this.lastAggregationDate,this.futureOffset,this.futureBusinessProcesses,workerRequestCriteria);
		// Transaction log data is requested here, whereas the hire and plain delta requests turn
		// it off.
		workerResponseGroupType.setInclude_Transaction_Log_Data(true);

		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// Scale 0 keeps the page a whole number; an int has no fraction, so rounding never changes
		// it, and page 3 stays 3.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);

		Count_type1 count_of_account = new Count_type1();
		BigDecimal count_per_page = new BigDecimal(this.chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	public void setInitialParameters()
	{

		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
		String effective_date_offset =config.getString("EffectiveDateOffset");
		futureOffset = Util.atoi(effective_date_offset);

	}

	public void prepareFutureBusinessProcessList()
	{
		//Get events that maintain the future effective-dated data 


		List<String> futureTerminationEvents =null;


		//If SKIP_FUTURE_TERMINATION_RECORDS is set to true , future termination events won't be used
		if(config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS"))
		{
			futureTerminationEvents=null;

		}else
		{
			// A configured list replaces the defaults rather than adding to them.
			futureTerminationEvents =(config.getAttribute("Future_Termination_Events")!=null ? 
					(List<String>)config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
		}

		if (!Util.isEmpty(futureTerminationEvents)) {
			// addAll only appends, so calling this method a second time would add every event
			// again.
			futureBusinessProcesses.addAll(futureTerminationEvents);
			_log.debug("Future terminating events " +  futureTerminationEvents);

		}

	}
}
