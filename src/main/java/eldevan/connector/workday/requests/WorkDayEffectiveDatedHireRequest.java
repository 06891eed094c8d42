/*
 * Builds paged Get_Workers requests whose effective-dated delta filter is keyed to future hire
 * events, plus any extra business processes listed under Future_Data_Business_Process. The
 * constructor collects that event list once, then reads the response-group map and page size. Each
 * getRequest call re-reads the last aggregation date before assembling the page. Criteria,
 * response group and integration-system filter come from static helpers in
 * WorkDayFullAggregationRequest, and WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest
 * applies the date and events. One request type and one response filter are reused for every page.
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

public class WorkDayEffectiveDatedHireRequest implements WorkDayRequest {

    private static Log _log = LogFactory.getLog(WorkDayEffectiveDatedHireRequest.class);
    private Get_Workers_RequestType workerRequestType = null;
    private Response_FilterType responseFilter = null;
    private Map<String, String> responseGroupMap = null;
    private boolean excludeInactiveWorkers = false;
    private boolean includePhotos = false;
    private ConnectorConfig config = null;
    private int chunkCount = 100;

    private Date lastAggregationDate = null;
	/**
	 * Filled only by prepareFutureBusinessProcessList; hire events come first, then the additional
	 * processes, and duplicates are kept.
	 */
	private List<String> futureBusinessProcesses = new ArrayList<String>();

    public WorkDayEffectiveDatedHireRequest(ConnectorConfig config) throws Exception {
        this.workerRequestType = new Get_Workers_RequestType();
        this.responseFilter = new Response_FilterType();
        this.config = config;
        // Runs before the response-group and chunk settings are read; it needs only config, which
        // is assigned on the line above.
        this.prepareFutureBusinessProcessList();
        this.responseGroupMap = ((Map<String, String>) this.config.getAttribute("Configure_Response_Group") != null) ? (Map<String, String>) config.getAttribute("Configure_Response_Group") : new HashMap<String, String>();
        String chunk = config.getString("ChunkSize");
        if (Util.isNotNullOrEmpty(chunk)) {
            chunkCount = Util.atoi(chunk);
        }
    }

    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        setInitialParameters();
        // setInitialParameters must run first so the delta filter gets the current last
        // aggregation date instead of null.
        return createEffectiveDatedDeltaRequest(pageNumber);
    }


    public Get_Workers_Request createEffectiveDatedDeltaRequest(int pageNumber) {
        _log.debug("Creating request for Page " + pageNumber);

        Get_Workers_Request workerRequest = new Get_Workers_Request();

        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, this.excludeInactiveWorkers);

        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap, this.includePhotos);

        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));
        if (fieldAndParamCriteriaDataType != null) {
            workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
        }

        // This is the same delta helper the plain delta request uses, but it receives the
        // hire-focused event list built in the constructor.
        WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureBusinessProcesses, workerRequestCriteria);


        Page_type1 page_type = new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // Scale 0 keeps the page a whole number: page 2 is sent as 2, and a chunk size of 100 is
        // sent as 100 below.
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);
        responseFilter.setPage(page_type);

        workerRequest.setGet_Workers_Request(this.workerRequestType);

        responseFilter.setPage(page_type);

        Count_type1 count_of_account = new Count_type1();
        BigDecimal count_per_page = new BigDecimal(this.chunkCount);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);

        // Transaction log data is excluded for these requests.
        workerResponseGroupType.setInclude_Transaction_Log_Data(false);

        workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);

        return workerRequest;

    }

    public void setInitialParameters() {
        this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
    }
    
    /**
     * Each call appends without clearing the list; the constructor calls it once, so a second call
     * would double every entry.
     */
    public void prepareFutureBusinessProcessList(){
        
        // Only a null attribute selects default_future_hire_events; a configured empty list is
        // kept, so the isEmpty check below adds no hire events.
        List<String> futureHireEvents = (((List<String>)config.getAttribute("Future_Hire_Events")) != null) ? ((List<String>)config.getAttribute("Future_Hire_Events")) : WorkDayConstants.default_future_hire_events;
        _log.debug("Future hiring events " + futureHireEvents);
        if (!Util.isEmpty(futureHireEvents)){
            futureBusinessProcesses.addAll(futureHireEvents);
        }
        // Additional processes are appended whenever the attribute is non-null, with no emptiness
        // check; an empty list simply adds nothing.
        if (((List<String>)config.getAttribute("Future_Data_Business_Process")) != null){
            _log.debug("Found Additional Future Data Business process Key " + ((List<String>)config.getAttribute("Future_Data_Business_Process")));
            futureBusinessProcesses.addAll(((List<String>)config.getAttribute("Future_Data_Business_Process")));
        }

    }

}
