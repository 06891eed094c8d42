/*
 * Builds paged Get_Workers requests that pick up future-dated hire activity since the last
 * aggregation. It uses the non-effective-dated delta criteria from WorkDayDeltaAggregationRequests
 * with a list of hire business processes. The constructor builds that list once from hire events
 * plus any additional future data processes, then loads the response group map and page size. Each
 * getRequest reloads the last aggregation date and builds the page with the shared request type
 * and response filter fields, which are set again each time.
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

public class WorkDayNonEffectiveDatedHireRequest implements WorkDayRequest{
	
	//For retrieving hiring events that are not tied to effectiveDate
	private static Log _log = LogFactory.getLog(WorkDayNonEffectiveDatedHireRequest.class);
	private Get_Workers_RequestType workerRequestType = null;
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null;
	private boolean excludeInactiveWorkers = false;
	private boolean includePhotos = false;
	private ConnectorConfig config=null;
	private int chunkCount = 100;
	private Date lastAggregationDate = null;
	/**
	 * Receives the hire events first and then any "Future_Data_Business_Process" entries;
	 * duplicates between the two are kept.
	 */
	private List<String> futureBusinessProcesses =new ArrayList<String>();
	private List<String> deltaBusinessProcesses = null;

	
	public WorkDayNonEffectiveDatedHireRequest(ConnectorConfig config) throws Exception
	{
		this.workerRequestType = new  Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// Must follow the config assignment, because the list is read from config.
		this.prepareFutureBusinessProcessList();
		this.responseGroupMap = config.getAttribute("Configure_Response_Group")!=null
			? (Map<String,String>)config.getAttribute("Configure_Response_Group"):new HashMap<String,String>();
		
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk))
		chunkCount = Util.atoi(chunk);

	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber)  {
		this.setInitialParameters();
		return this.createNonEffectiveDatedDeltaRequest(pageNumber);
	}
	/**
	 * Sends futureBusinessProcesses as the business processes for the delta criteria.
	 */
	public Get_Workers_Request createNonEffectiveDatedDeltaRequest(int pageNumber) {
		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new   Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, this.excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, this.includePhotos);
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)config.getAttribute("IntegrationSystemID")));
		if(fieldAndParamCriteriaDataType!=null)
		{
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		}
		
		// The server time zone and "pastEffectiveDateOffset" text are read from config on each
		// call and handed to the delta helper together with the hire event list.
		WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
				this.lastAggregationDate,
				config.getString("pastEffectiveDateOffset"),
				this.futureBusinessProcesses,
				workerRequestCriteria);
		

		Page_type1 page_type = new  Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// Page 5 becomes BigDecimal 5 with scale 0; rounding never alters an int value.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);

		Count_type1  count_of_account = new  Count_type1();
		// The page size is 100 unless "ChunkSize" gave another number.
		BigDecimal count_per_page = new BigDecimal(this.chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		

		// Transaction log data is excluded from the response.
		workerResponseGroupType.setInclude_Transaction_Log_Data(false);

		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;

	}

	public void setInitialParameters()
	{

		// Refreshed on every page from config; nothing else is reloaded.
		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);

	}

	
	/**
	 * Calling this more than once would append every event again, since entries are only added and
	 * never cleared.
	 */
	public void prepareFutureBusinessProcessList()
	{
		//Get events that maintain the future effective-dated data for hiring
		
		List<String> futureHireEvents =(config.getAttribute("Future_Hire_Events")!=null ?  
				(List<String>)config.getAttribute("Future_Hire_Events") :WorkDayConstants.default_future_hire_events);
			_log.debug("Future hiring events " +  futureHireEvents);
		
	
		
		// A configured "Future_Hire_Events" list replaces the defaults, so an empty one adds
		// nothing here.
		if(!Util.isEmpty(futureHireEvents))
				futureBusinessProcesses.addAll(futureHireEvents)	;
		
		
		
		//Get additional events that maintain the future effective-dated data 
		if ((List<String>) config.getAttribute("Future_Data_Business_Process") !=null)
		{
			_log.debug("Found Additional Future Data Business process Key " + (List<String>) config.getAttribute("Future_Data_Business_Process"));
			// Appended only when the attribute is present, so with neither attribute set the list
			// holds just the default hire events.
			futureBusinessProcesses.addAll((List<String>) config.getAttribute("Future_Data_Business_Process"));

		}
		


	}
	
}
