/*
 * Builds paged Get_Workers requests for workers with future hire business processes, using the
 * non-effective-dated delta criteria from WorkDayDeltaAggregationRequests. The constructor
 * collects the hire and extra business process names once and reads the page size and the response
 * group settings. Each getRequest call reloads the last aggregation date and the offset, then
 * builds new criteria and response group objects and writes them with the page settings into a
 * request type and response filter that persist across calls.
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

public class WorkDayFutureNonEffectiveDatedHireRequest implements WorkDayRequest {
	private static Log _log 										= LogFactory.getLog(WorkDayFutureNonEffectiveDatedHireRequest.class);
	/**
	 * Created once and reused, so every page request updates this same object.
	 */
	private Get_Workers_RequestType workerRequestType 				= null;
	private Response_FilterType responseFilter 						= null;
	private Map<String, String> responseGroupMap 					= null;
	/**
	 * Never reassigned in this class, so the shared helpers always get false for this flag and for
	 * includePhotos.
	 */
	private boolean excludeInactiveWorkers 							= false;
	private boolean includePhotos 									= false;
	private  ConnectorConfig config 								= null;
	/**
	 * Sent as the response filter count; stays 100 unless ChunkSize is set.
	 */
	private int chunkCount 											= 100;
	private Date lastAggregationDate 								= null;
	private int futureOffset 										= 0;
	/**
	 * Filled once from the constructor and handed to the non-effective-dated delta helper for each
	 * page.
	 */
	private List<String> futureBusinessProcesses 					= new ArrayList<String>();
	
	public WorkDayFutureNonEffectiveDatedHireRequest(ConnectorConfig config) throws Exception {
		this.workerRequestType 										= new Get_Workers_RequestType();
		this.responseFilter 										= new Response_FilterType();
		this.config 												= config;
		// Reads only config, so calling it before responseGroupMap and chunkCount are assigned is
		// harmless.
		prepareFutureBusinessProcessList();	
		
		// Missing Configure_Response_Group falls back to an empty map, so the helpers never
		// receive null.
		responseGroupMap 											= (config.getAttribute("Configure_Response_Group") != null) ? (Map<String,String>) config.getAttribute("Configure_Response_Group") : new HashMap<String,String>();
		
		String chunk 												= config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)) {
			chunkCount 												= Util.atoi(chunk);
		}
	}
	
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Reloading here means every page uses the current last aggregation date and offset.
		setInitialParameters();
		return createFutureNonEffectiveDatedDeltaRequest(pageNumber);
	}
	
	public Get_Workers_Request createFutureNonEffectiveDatedDeltaRequest(int pageNumber) {
		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest 								= new Get_Workers_Request();
		// Criteria and response group are rebuilt for each page, while the request type and filter
		// are not.
		Worker_Request_CriteriaType workerRequestCriteria				= WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType 				= WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, includePhotos);
		
		
		// IntegrationSystemID is split from comma-separated text; the criteria get integration
		// system data only when the helper returns an object.
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)config.getAttribute("IntegrationSystemID")));
		if(fieldAndParamCriteriaDataType != null){
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		}
		
		// The as-of effective date is derived by the helper from futureOffset and the configured
		// server time zone.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(futureOffset, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));
		// The criteria object is handed in and no result is kept, so the non-effective-dated
		// conditions are written onto workerRequestCriteria.
		WorkDayDeltaAggregationRequests.setFutureNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureOffset, futureBusinessProcesses, workerRequestCriteria);
		// Requests transaction log data in the response group for every page.
		workerResponseGroupType.setInclude_Transaction_Log_Data(true);
		Page_type1 page_type 											= new Page_type1();
		// Page 5 becomes BigDecimal 5 with scale 0, so setScale with half-even rounding leaves it
		// unchanged.
		BigDecimal page_num 											= new BigDecimal(pageNumber);
		page_num 														= page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		
		workerRequest.setGet_Workers_Request(workerRequestType);
		
		responseFilter.setPage(page_type);
		Count_type1 count_of_account 									= new Count_type1();
        // The page size is converted the same way, for example 100 with scale 0.
        BigDecimal count_per_page 										= new BigDecimal(chunkCount);
        count_per_page 													= count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);
		// Attached only after the filter holds page, count and as-of date.
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		
		return workerRequest;
	}
	
	/**
	 * Sets the fields that createFutureNonEffectiveDatedDeltaRequest reads; without it they keep
	 * their defaults, null and 0.
	 */
	public void setInitialParameters() {
		lastAggregationDate 											= WorkDayCommonHelperUtility.getLastAggregationDate(config);
		String effective_date_offset 									= config.getString("EffectiveDateOffset");
		futureOffset 													= Util.atoi(effective_date_offset);
	}
	
	/**
	 * The list is only appended to, so a second call duplicates every name; only the constructor
	 * calls it.
	 */
	public void prepareFutureBusinessProcessList() {
		// Configured Future_Hire_Events replace the defaults rather than adding to them.
		List<String> futureHireEvents 									= ((List<String>)config.getAttribute("Future_Hire_Events") != null) ? (List<String>)config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;
		if(!Util.isEmpty(futureHireEvents)) {
			futureBusinessProcesses.addAll(futureHireEvents);
			_log.debug("Future hiring events " + futureHireEvents);
		}
		// Extra business process names are appended after the hire events, whether or not any hire
		// events were added.
		if((List<String>) config.getAttribute("Future_Data_Business_Process") != null) {
			_log.debug("Found Additional Future Data Business process Key " + ((List<String>) config.getAttribute("Future_Data_Business_Process")));
			futureBusinessProcesses.addAll((List<String>) config.getAttribute("Future_Data_Business_Process"));
		}
	}

}
