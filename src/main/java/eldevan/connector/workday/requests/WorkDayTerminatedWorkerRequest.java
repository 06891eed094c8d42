/*
 * Builds paged Workday Get_Workers requests that select workers terminated by configured
 * termination events. The constructor fixes the chunk size and the response group map. getRequest
 * refreshes the last aggregation date and Past_Termination_Offset from ConnectorConfig, picks
 * Termination_Events or the default list, and hands them to createTerminatedWorkerRequest. That
 * method builds base criteria through WorkDayFullAggregationRequest helpers, lets
 * setPastTerminatedWorkerRequest apply the termination settings, and appends the page number and
 * page size. One Get_Workers_RequestType and one Response_FilterType are reused and overwritten
 * for every page.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;

import java.math.BigDecimal;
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

public class WorkDayTerminatedWorkerRequest implements WorkDayRequest {

	private static Log _log = LogFactory.getLog(WorkDayFutureHiringWorkerRequest.class);

	private Get_Workers_RequestType workerRequestType = null;	
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null; 
	private boolean excludeInactiveWorkers = false;
	private boolean includePhotos = false;
	private ConnectorConfig config = null;	
	private int chunkCount=100;	
	/**
	 * Parsed from Past_Termination_Offset on each getRequest call; it stays 0 until the first
	 * call.
	 */
	private int pastTerminatedOffset = 0;
	private Date lastAggregationDate =null;

	public WorkDayTerminatedWorkerRequest(ConnectorConfig config)
			throws Exception {
		this.workerRequestType = new Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;

		// An absent Configure_Response_Group falls back to an empty map, so the helpers below
		// never receive a null map.
		this.responseGroupMap = config.getAttribute("Configure_Response_Group")!= null?(Map<String,String>)config.getAttribute("Configure_Response_Group"):new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)){
			chunkCount = Util.atoi(chunk);
		}
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Must come before the build, since the offset and date passed on are the fields this call
		// sets.
		setInitialParameters();
		return createTerminatedWorkerRequest(pageNumber,
											 pastTerminatedOffset,
											 lastAggregationDate,
											 WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), 
											 (List<String>) (config.getAttribute("Termination_Events") != null?config.getAttribute("Termination_Events"): WorkDayConstants.default_termination_events));
		}
		
	/**
	 * Works only from its parameters, not the offset and date fields, so it can be called directly
	 * with any offset, date, zone and event list; the lastAggregationDate parameter shadows the
	 * field.
	 */
	public Get_Workers_Request createTerminatedWorkerRequest(int pageNumber, 
															 int pastTerminationOffset,
															 Date lastAggregationDate, 
															 String serverTimeZone,
															 List<String> terminatingBusinessProcesses) {
		Get_Workers_Request workerRequest = new Get_Workers_Request();		
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap,excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap,includePhotos);
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));
		if (fieldAndParamCriteriaDataType !=null )
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		// Both the criteria and the response group are passed, so whatever termination settings
		// this helper applies land on the objects attached to the request below.
		WorkDayFullAggregationRequest.setPastTerminatedWorkerRequest(	pastTerminationOffset, 
																		lastAggregationDate, 
																		serverTimeZone, 
																		terminatingBusinessProcesses, 
																		workerRequestCriteria, 
																		workerResponseGroupType);
		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		page_num = page_num.setScale(0,BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		this.responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		// chunkCount becomes the page size; for example, ChunkSize "50" asks for 50 workers per
		// page.
		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0,BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account );

		this.workerRequestType.setRequest_Criteria(workerRequestCriteria);
		this.workerRequestType.setResponse_Group(workerResponseGroupType);
		this.workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	
	public void setInitialParameters(){
		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
		// Read on every call rather than in the constructor, alongside the last aggregation date.
		String past_effective_date_offset = config.getString("Past_Termination_Offset");
		this.pastTerminatedOffset = Util.atoi(past_effective_date_offset);
	}
}
