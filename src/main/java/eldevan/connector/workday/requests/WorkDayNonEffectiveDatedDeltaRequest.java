/*
 * Builds paged Get_Workers requests for workers changed since the last aggregation through delta
 * business processes, without setting an as-of effective date on the response filter. The
 * constructor fixes the event list, response group map and page size. Each getRequest reloads only
 * the last aggregation date before createNonEffectiveDatedDeltaRequest combines the shared
 * criteria helpers with the delta criteria from WorkDayDeltaAggregationRequests. The request type
 * and response filter fields are reused and set again for each page.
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

public class WorkDayNonEffectiveDatedDeltaRequest implements WorkDayRequest{
	
	
	//For retrieving delta data that does not account for effective dates 
	private static Log _log = LogFactory.getLog(WorkDayNonEffectiveDatedDeltaRequest.class);
	private Get_Workers_RequestType workerRequestType = null;
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null;
	private boolean excludeInactiveWorkers = false;
	private boolean includePhotos = false;
	private ConnectorConfig config=null;
	private int chunkCount = 100;
	private Date lastAggregationDate = null;
	private List<String> deltaBusinessProcesses = null;


	public WorkDayNonEffectiveDatedDeltaRequest(ConnectorConfig config) throws Exception
	{
		this.workerRequestType = new  Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// Falls back to the default delta events when the attribute is null or an empty list, so
		// configuring an empty list yields the defaults rather than no events.
		this.deltaBusinessProcesses =(!Util.isEmpty((List<String>)config.getAttribute("Delta_Aggregation_Events")) ? (List<String>)config.getAttribute("Delta_Aggregation_Events") : WorkDayConstants.default_delta_events);
		this.responseGroupMap = config.getAttribute("Configure_Response_Group")!=null
			? (Map<String,String>)config.getAttribute("Configure_Response_Group"):new HashMap<String,String>();
		String chunk = config.getString("ChunkSize");
		// A blank or missing "ChunkSize" keeps the default page size of 100.
		if (Util.isNotNullOrEmpty(chunk))
		chunkCount = Util.atoi(chunk);

	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber)  {
		this.setInitialParameters();
		return this.createNonEffectiveDatedDeltaRequest(pageNumber);
	}
	
	/**
	 * Creates a new top-level request on each call but fills it with the shared request type and
	 * filter.
	 */
	public Get_Workers_Request createNonEffectiveDatedDeltaRequest(int pageNumber) {
		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new   Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, includePhotos);
		
		// Integration system IDs are read as comma-separated text; a null result from the helper
		// leaves the criteria without field data.
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)config.getAttribute("IntegrationSystemID")));
		if(fieldAndParamCriteriaDataType!=null)
		{
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		}

		// "pastEffectiveDateOffset" is passed as raw text and read on each call, unlike the page
		// size, which is read once.
		WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
			this.lastAggregationDate,
			config.getString("pastEffectiveDateOffset"),
			this.deltaBusinessProcesses,
			workerRequestCriteria);


		Page_type1 page_type = new  Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// The page number becomes a whole BigDecimal, so page 4 is sent as 4.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);

		Count_type1  count_of_account = new  Count_type1();
		BigDecimal count_per_page = new BigDecimal(this.chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		// Transaction log data is turned off for this delta request.
		workerResponseGroupType.setInclude_Transaction_Log_Data(false);

		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;

	}

	public void setInitialParameters()
	{

		// Only the last aggregation date is refreshed per page; the events and page size stay as
		// the constructor set them.
		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);

	}
		
}
