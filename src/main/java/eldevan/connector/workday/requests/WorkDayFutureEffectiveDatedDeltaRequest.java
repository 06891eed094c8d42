/*
 * Builds paged Get_Workers requests for future-dated changes. The response is read as of an
 * effective date shifted by EffectiveDateOffset, and the delta criteria cover future hire events,
 * termination events and any extra configured business processes since the last aggregation. The
 * constructor assembles that event list once and reads the response-group map and page size. Each
 * getRequest call re-reads the last aggregation date and offset before building the page. Unlike
 * the other effective-dated requests, this one asks for transaction log data, and it reuses and
 * mutates one request type and response filter for every page.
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

public class WorkDayFutureEffectiveDatedDeltaRequest implements WorkDayRequest {

    private static Log _log =
            LogFactory.getLog(WorkDayFutureEffectiveDatedDeltaRequest.class);
    private Get_Workers_RequestType workerRequestType = null;
    private Response_FilterType responseFilter = null;
    private Map<String, String> responseGroupMap = null;
    private boolean excludeInactiveWorkers = false;
    private boolean includePhotos = false;
    private ConnectorConfig config = null;
    private int chunkCount = 100;

    private Date lastAggregationDate = null;
    /**
     * Zero until setInitialParameters reads EffectiveDateOffset; it feeds both the as-of effective
     * date and the future delta criteria.
     */
    private int futureOffset = 0;
    /**
     * After construction the order is hire events, then termination events unless skipped, then
     * Future_Data_Business_Process entries; duplicates are kept.
     */
    private List<String> futureBusinessProcesses = new ArrayList<String>();

    public WorkDayFutureEffectiveDatedDeltaRequest(ConnectorConfig config) throws Exception {
        this.workerRequestType = new Get_Workers_RequestType();
        this.responseFilter = new Response_FilterType();
        this.config = config;
        // Runs as soon as config is assigned, because the event list it builds depends only on
        // config.
        this.prepareFutureBusinessProcessList();
        this.responseGroupMap = ((Map<String, String>) this.config.getAttribute("Configure_Response_Group") != null)
                ? (Map<String, String>) config.getAttribute("Configure_Response_Group")
                : new HashMap<String, String>();
        String chunk = config.getString("ChunkSize");
        if (Util.isNotNullOrEmpty(chunk)) {
            chunkCount = Util.atoi(chunk);
        }
    }

    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        // Must run first, because lastAggregationDate and futureOffset used below both come from
        // it and are re-read for every page.
        setInitialParameters();
        return createFutureEffectiveDatedDeltaRequest(pageNumber);
    }


    public Get_Workers_Request createFutureEffectiveDatedDeltaRequest(int pageNumber) {
        _log.debug("Creating request for Page " + pageNumber);

        Get_Workers_Request workerRequest=new Get_Workers_Request();

        Worker_Request_CriteriaType workerRequestCriteria =
                WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap,this.excludeInactiveWorkers);

        Worker_Response_GroupType workerResponseGroupType =
                WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap,this.includePhotos);

        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));
        if (fieldAndParamCriteriaDataType != null) {
            workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
        }
        
        // The as-of date lives on the shared response filter, so each page build replaces it
        // rather than adding to it.
        responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(futureOffset, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));


		// Receives the same offset as the as-of date above, together with the last aggregation
		// date and the combined event list.
		WorkDayDeltaAggregationRequests.setFutureEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureOffset, futureBusinessProcesses, workerRequestCriteria);
		
		// Set to true here, while the other effective-dated requests set it to false.
		workerResponseGroupType.setInclude_Transaction_Log_Data(true);

		Page_type1 page_type=new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // Scale 0 keeps page and count integral; page 4 with a ChunkSize of 200 is sent as page 4,
        // count 200.
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);
        responseFilter.setPage(page_type);

        workerRequest.setGet_Workers_Request(this.workerRequestType);
      	
      	responseFilter.setPage(page_type);
      	
  		Count_type1 count_of_account=new Count_type1();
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
    public void setInitialParameters() {
    	this.lastAggregationDate=WorkDayCommonHelperUtility.getLastAggregationDate(config);
    	// Read on every page; an offset string of "7" makes futureOffset 7 for both the as-of date
    	// and the delta criteria.
    	String effective_date_offset = config.getString("EffectiveDateOffset");
    	this.futureOffset = Util.atoi(effective_date_offset);
    }
    
    public void prepareFutureBusinessProcessList(){
        
        // Only a null attribute picks the defaults; an empty configured list turns off hire
        // events.
        List<String> futureHireEvents = (((List<String>)config.getAttribute("Future_Hire_Events")) != null) ? ((List<String>)config.getAttribute("Future_Hire_Events")) : WorkDayConstants.default_future_hire_events;
        List<String> futureTerminationEvents = null;
        // When SKIP_FUTURE_TERMINATION_RECORDS is true, termination events stay null and the
        // isEmpty check below skips them.
        if (!(config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS"))){
            futureTerminationEvents = (((List<String>)config.getAttribute("Future_Termination_Events")) != null) ? ((List<String>)config.getAttribute("Future_Termination_Events")) : WorkDayConstants.default_future_termination_events;
        }      
        if (!Util.isEmpty(futureHireEvents)){
            futureBusinessProcesses.addAll(futureHireEvents);
            _log.debug("Future hiring events " + futureHireEvents);
        }
        if (!Util.isEmpty(futureTerminationEvents)){
            futureBusinessProcesses.addAll(futureTerminationEvents);
            _log.debug("Future terminating events " + futureTerminationEvents);
        }
        // Extra processes are appended whenever the attribute is non-null, after the hire and
        // termination events.
        if (((List<String>)config.getAttribute("Future_Data_Business_Process")) != null){
            _log.debug("Found Additional Future Data Business process Key " + ((List<String>)config.getAttribute("Future_Data_Business_Process")));
            futureBusinessProcesses.addAll(((List<String>)config.getAttribute("Future_Data_Business_Process")));
        }

    }

}
