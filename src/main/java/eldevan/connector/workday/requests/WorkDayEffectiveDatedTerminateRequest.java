/*
 * Builds paged Get_Workers requests whose effective-dated delta filter covers future termination
 * events since the last aggregation. The constructor collects the termination event list,
 * response-group map and page size once. Each getRequest call re-reads the last aggregation date
 * and then assembles the page. Criteria, response group and integration-system filter come from
 * static helpers in WorkDayFullAggregationRequest, and
 * WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest adds the date and event filter.
 * The same request type and response filter objects are reused for every page.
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

public class WorkDayEffectiveDatedTerminateRequest implements WorkDayRequest {

    private static Log _log = LogFactory.getLog(WorkDayEffectiveDatedTerminateRequest.class);
    private Get_Workers_RequestType workerRequestType = null;
    private Response_FilterType responseFilter = null;
    private Map<String, String> responseGroupMap = null;
    private boolean excludeInactiveWorkers = false;
    private boolean includePhotos = false;
    private ConnectorConfig config = null;
    /**
     * Default page size; a ChunkSize of "50" in config changes every page's count to 50.
     */
    private int chunkCount = 100;

    private Date lastAggregationDate = null;
	/**
	 * Holds only termination events; unlike the hire variant, no Future_Data_Business_Process
	 * entries are added here.
	 */
	private List<String> futureBusinessProcesses = new ArrayList<String>();

    public WorkDayEffectiveDatedTerminateRequest(ConnectorConfig config) throws Exception {
        this.workerRequestType = new Get_Workers_RequestType();
        this.responseFilter = new Response_FilterType();
        this.config = config;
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
        // Called after setInitialParameters, so the delta filter uses the last aggregation date
        // just read for this page.
        return createEffectiveDatedDeltaRequest(pageNumber);
    }


    public Get_Workers_Request createEffectiveDatedDeltaRequest(int pageNumber) {
        _log.debug("Creating request for Page " + pageNumber);

        Get_Workers_Request workerRequest = new Get_Workers_Request();

        // Both flags passed here stay false, since nothing in this class assigns them.
        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, this.excludeInactiveWorkers);

        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap, this.includePhotos);

        // The IntegrationSystemID CSV becomes a list for the helper; the criteria get
        // integration-system data only when the helper returns non-null.
        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));
        if (fieldAndParamCriteriaDataType != null) {
            workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
        }

        // Uses the same effective-dated delta helper as the hire request; only the event list
        // differs.
        WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureBusinessProcesses, workerRequestCriteria);


        Page_type1 page_type = new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);
        responseFilter.setPage(page_type);

        workerRequest.setGet_Workers_Request(this.workerRequestType);

        responseFilter.setPage(page_type);

        Count_type1 count_of_account = new Count_type1();
        BigDecimal count_per_page = new BigDecimal(this.chunkCount);
        // With scale 0 the count stays an integer, so the default chunk of 100 is sent as 100.
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);

        // Transaction log data is excluded for termination requests.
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
     * Appends to the list without clearing it; the constructor calls it once.
     */
    public void prepareFutureBusinessProcessList(){
        
        // Only a null attribute selects default_future_termination_events; an empty configured
        // list is kept, the isEmpty check then adds nothing, and the event list stays empty.
        List<String> futureTerminationEvents = (((List<String>)config.getAttribute("Future_Termination_Events")) != null) ? ((List<String>)config.getAttribute("Future_Termination_Events")) : WorkDayConstants.default_future_termination_events;
        _log.debug("Future terminating events " + futureTerminationEvents);
        if (!Util.isEmpty(futureTerminationEvents)){
            futureBusinessProcesses.addAll(futureTerminationEvents);
        }
    }

}
