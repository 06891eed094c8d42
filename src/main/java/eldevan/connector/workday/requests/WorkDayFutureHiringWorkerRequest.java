/*
 * Builds paged Get_Workers requests for future-dated hires through
 * WorkDayFullAggregationRequest.setFutureWorkerRequest instead of the delta helpers. The
 * constructor builds the hire event list once from config and reads the page size and the response
 * group settings. getRequest reloads the last aggregation date and the offset, then passes them
 * with the resolved server time zone and the event list as explicit arguments to
 * createFutureHiringWorkerRequest. The request type and the response filter are created once and
 * rewritten for every page.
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

public class WorkDayFutureHiringWorkerRequest implements WorkDayRequest {
	private static Log _log 										= LogFactory.getLog(WorkDayFutureHiringWorkerRequest.class);
	/**
	 * One instance reused for every page; each call sets criteria, group and filter on it.
	 */
	private Get_Workers_RequestType workerRequestType 				= null;
	private Response_FilterType responseFilter 						= null;
	private Map<String,String> responseGroupMap 					= null;
	/**
	 * Not assigned anywhere else in this class, so the helpers always receive false for this flag
	 * and for includePhotos.
	 */
	private boolean excludeInactiveWorkers 							= false;
	private boolean includePhotos 									= false;
	private  ConnectorConfig config 								= null;
	/**
	 * Per-page count in the response filter; 100 unless ChunkSize is non-empty.
	 */
	private int chunkCount 											= 100;
	private int futureOffset 										= 0;
	private Date lastAggregationDate 								= null;
	
	/**
	 * Built only in the constructor and read by getRequest for every page.
	 */
	private List<String> futureHireEvents 							= null;
	
	public WorkDayFutureHiringWorkerRequest(ConnectorConfig config) throws Exception {
		this.workerRequestType 										= new Get_Workers_RequestType();
		this.responseFilter 										= new Response_FilterType();
		futureHireEvents											= new ArrayList<String>();
		this.config 												= config;
		
		// An absent Configure_Response_Group becomes an empty map, so the helpers always get a
		// non-null map.
		responseGroupMap 											= (config.getAttribute("Configure_Response_Group") != null) ? (Map<String,String>) config.getAttribute("Configure_Response_Group") : new HashMap<String,String>();
		
		String chunk 												= config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)) {
			chunkCount 												= Util.atoi(chunk);
		}
		
		// There is no emptiness check here: configured Future_Hire_Events replace the defaults,
		// and whichever list is chosen is added whole.
		futureHireEvents.addAll((List<String>)config.getAttribute("Future_Hire_Events") != null ? ((List<String>)config.getAttribute("Future_Hire_Events")) : WorkDayConstants.default_future_hire_events );
		_log.debug("Future hiring events " + futureHireEvents);
		// Extra Future_Data_Business_Process names are appended to the same list after the hire
		// events.
		if((List<String>) config.getAttribute("Future_Data_Business_Process") != null) {
			_log.debug("Found Additional Future Data Business process Key " + ((List<String>) config.getAttribute("Future_Data_Business_Process")));
			futureHireEvents.addAll((List<String>) config.getAttribute("Future_Data_Business_Process"));
		}
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		setInitialParameters();
		// Passes the freshly loaded fields as arguments, so createFutureHiringWorkerRequest itself
		// never reads lastAggregationDate or futureOffset from the fields.
		return createFutureHiringWorkerRequest(pageNumber, futureOffset, lastAggregationDate, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), futureHireEvents);
	}
	
	
	/**
	 * The futureOffset and lastAggregationDate parameters hide the fields of the same names;
	 * inside, only the arguments are used.
	 */
	public Get_Workers_Request createFutureHiringWorkerRequest(int pageNumber, int futureOffset, Date lastAggregationDate, String serverTimeZone, List<String> futureHireBusinessProcesses) {
		_log.debug("Creating request for Page " + pageNumber + " using offset of " + futureOffset);
		Get_Workers_Request workerRequest 								= new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria				= WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType 				= WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, includePhotos);
		
		
		// Integration system criteria are added only when the helper returns data built from the
		// comma-separated IntegrationSystemID list.
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)config.getAttribute("IntegrationSystemID")));
		if(fieldAndParamCriteriaDataType != null){
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
		}
		
		// Receives both the criteria and the response group, so the future hire conditions and any
		// response group options come from this single helper; this method sets no transaction log
		// flag itself.
		WorkDayFullAggregationRequest.setFutureWorkerRequest(futureOffset, lastAggregationDate, serverTimeZone, futureHireBusinessProcesses, workerRequestCriteria, workerResponseGroupType);
		// Uses the same offset and time zone arguments as the helper call above, which keeps the
		// as-of date consistent with the criteria.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(futureOffset, serverTimeZone));
		
		
		Page_type1 page_type = new Page_type1();
		// Page 4 becomes BigDecimal 4 with scale 0, so the rounding mode never changes it.
		BigDecimal page_num = new BigDecimal(pageNumber);
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
        // The page size becomes a scale-0 BigDecimal the same way, for example 100.
        BigDecimal count_per_page = new BigDecimal(chunkCount);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);
		// Criteria, group and filter are attached to the shared request type once the filter is
		// complete.
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		
		return workerRequest;
	}
	
	/**
	 * Required before createFutureHiringWorkerRequest is called through getRequest; without it the
	 * arguments would be the defaults, null and 0.
	 */
	public void setInitialParameters() {
		lastAggregationDate 						= WorkDayCommonHelperUtility.getLastAggregationDate(config);
		String effective_date_offset 				= config.getString("EffectiveDateOffset");
		futureOffset 								= Util.atoi(effective_date_offset);
	}

}
