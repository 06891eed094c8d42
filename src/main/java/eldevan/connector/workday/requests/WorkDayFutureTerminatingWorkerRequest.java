/*
 * Builds paged Get_Workers requests for workers with future terminations, viewing data as of an
 * effective date derived from the configured offset. The constructor loads the response group map,
 * page size and termination event list once. getRequest reloads the last aggregation date and
 * offset, then passes them with the server time zone and event list into
 * createFutureTerminatingWorkerRequest, which can also be called directly with other values.
 * Criteria and response group come from WorkDayFullAggregationRequest helpers. The shared request
 * type and response filter fields are set again on every call.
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

public class WorkDayFutureTerminatingWorkerRequest implements WorkDayRequest{
	
	//For retrieving future terminating workers using an as-of effective date
	private static Log _log = LogFactory.getLog(WorkDayFutureTerminatingWorkerRequest.class);
	private Get_Workers_RequestType workerRequestType = null;
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null;
	private boolean excludeInactiveWorkers = false;
	private boolean includePhotos = false;
	private ConnectorConfig config=null;
	private int chunkCount = 100;
	private int futureOffset =0;
	private Date lastAggregationDate =null;
	/**
	 * Always populated from configuration or defaults; this class checks no skip flag before
	 * loading it.
	 */
	private List<String> futureTerminationEvents = null;


	public WorkDayFutureTerminatingWorkerRequest(ConnectorConfig config) throws Exception
	{
		this.workerRequestType = new  Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		// Created before the addAll at the end of the constructor, which appends into it.
		this.futureTerminationEvents = new ArrayList<String>();
		this.config = config;
		this.responseGroupMap = config.getAttribute("Configure_Response_Group")!=null
				? (Map<String,String>)config.getAttribute("Configure_Response_Group"):new HashMap<String,String>();
			
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk))
			chunkCount = Util.atoi(chunk);
		
		
		// A non-null "Future_Termination_Events" attribute replaces the default list entirely, so
		// a configured empty list leaves no events.
		futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events")!=null ? (List<String>)config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
		_log.debug("Future Termination Events " +futureTerminationEvents);

	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber)  {
		this.setInitialParameters();
		// The time zone is resolved from "ServerTimeZone" on each call, while the offset and date
		// come from the setInitialParameters call just made.
		return this.createFutureTerminatingWorkerRequest(pageNumber,this.futureOffset,this.lastAggregationDate,WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),this.futureTerminationEvents);
	}
	
	
	/**
	 * The offset, last aggregation date, time zone and event list come from the parameters. The
	 * response group, page size and integration system still come from fields and config.
	 */
	public Get_Workers_Request createFutureTerminatingWorkerRequest(int pageNumber,int futureOffset,Date lastAggregationDate,String serverTimeZone,List<String> futureTerminationBusinessProcesses){
		_log.debug("Creating request for Page " + pageNumber + " using offset of " +futureOffset);
		Get_Workers_Request workerRequest = new   Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, this.excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, this.includePhotos);
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)config.getAttribute("IntegrationSystemID")));
		
		if(fieldAndParamCriteriaDataType!=null)
		{
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		}
		
		// Future worker settings are applied to both the criteria and the response group in one
		// helper call.
		WorkDayFullAggregationRequest.setFutureWorkerRequest(futureOffset,lastAggregationDate,serverTimeZone,futureTerminationBusinessProcesses,workerRequestCriteria,workerResponseGroupType);

		//To add the Effective_date filter
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(futureOffset,serverTimeZone));


		Page_type1 page_type = new  Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// Scale 0 keeps the page whole, so page 2 is sent as 2; rounding never applies to an int
		// value.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);

		Count_type1 count_of_account = new  Count_type1();
		// The page size comes from chunkCount, which is 100 unless "ChunkSize" was set.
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
		// Reparsed on every request, so an offset change in config takes effect on the next page.
		this.futureOffset = Util.atoi(effective_date_offset);


	}
	
}
