/*
 * Builds paged Workday Get_Workers requests for a delta run that uses non-effective-dated criteria
 * and a list of future termination events. The constructor reads the chunk size, the response
 * group map and the event list from ConnectorConfig once. Each getRequest call then reloads the
 * last aggregation date and assembles the criteria, response group and page filter. Building the
 * criteria and response group is delegated to static helpers on WorkDayFullAggregationRequest and
 * WorkDayDeltaAggregationRequests. The Get_Workers_RequestType and Response_FilterType fields are
 * created once and overwritten on every call, so all returned requests share them.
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

public class WorkDayNonEffectiveDatedTerminateRequest implements WorkDayRequest {

	private static Log _log = LogFactory.getLog(WorkDayNonEffectiveDatedTerminateRequest.class);

	private Get_Workers_RequestType workerRequestType = null;	
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null; 
	private boolean excludeInactiveWorkers = false;
	private boolean includePhotos = false;
	private ConnectorConfig config = null;
	/**
	 * Number of records per page, 100 unless ChunkSize is set; for example, ChunkSize "250" sends
	 * a count of 250.
	 */
	private int chunkCount=100;
	private Date lastAggregationDate = null;
	/**
	 * Filled by the constructor and passed to the delta criteria for every page.
	 */
	private List<String> futureBusinessProcesses = new ArrayList<String>();

	public WorkDayNonEffectiveDatedTerminateRequest(ConnectorConfig config)
			throws Exception {
		this.workerRequestType = new Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// Must run before any request is built, because createNonEffectiveDatedDeltaRequest reads
		// futureBusinessProcesses.
		prepareFutureBusinessProcessList();

		// An absent Configure_Response_Group falls back to an empty map, so responseGroupMap is
		// never null.
		this.responseGroupMap = config.getAttribute("Configure_Response_Group")!= null?(Map<String,String>)config.getAttribute("Configure_Response_Group") : new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)){
			chunkCount = Util.atoi(chunk);
		}
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Reloading the date here means each page uses the date stored at call time rather than
		// one captured at construction.
		setInitialParameters();
		return createNonEffectiveDatedDeltaRequest(pageNumber);
	}

	public Get_Workers_Request createNonEffectiveDatedDeltaRequest(int pageNumber){
		_log.debug("Creating request for Page "+pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap,excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap,includePhotos);
		// IntegrationSystemID is split as comma-separated values; when the helper returns null, no
		// field criteria are attached.
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));
		if (fieldAndParamCriteriaDataType !=null )
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		// Adds the delta window to the criteria from the configured server time zone, the last
		// aggregation date, the raw pastEffectiveDateOffset string and the future termination
		// events.
		WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")) ,
				lastAggregationDate, 
				config.getString("pastEffectiveDateOffset"),
				futureBusinessProcesses,
				workerRequestCriteria);
		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// The value comes from an int, so its scale is already 0 and the rounding never changes
		// it; for example, page 3 stays 3.
		page_num = page_num.setScale(0,BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		this.responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0,BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account );

		workerResponseGroupType.setInclude_Transaction_Log_Data(false);
		this.workerRequestType.setRequest_Criteria(workerRequestCriteria);
		this.workerRequestType.setResponse_Group(workerResponseGroupType);
		this.workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	public void setInitialParameters(){
		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
	}

	public void prepareFutureBusinessProcessList(){
		List<String> futureTerminationEvents = (List<String>) (config.getAttribute("Future_Termination_Events") != null? config.getAttribute("Future_Termination_Events"): WorkDayConstants.default_future_termination_events);
		_log.debug("Future terminating events " + futureTerminationEvents);
		// A missing or empty list leaves futureBusinessProcesses empty; entries are appended, not
		// replaced.
		if(!Util.isEmpty(futureTerminationEvents))
			futureBusinessProcesses.addAll(futureTerminationEvents);
	}
}
