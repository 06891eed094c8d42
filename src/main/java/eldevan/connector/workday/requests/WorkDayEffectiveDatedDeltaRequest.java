/*
 * Builds paged Get_Workers requests that limit results to workers touched by configured
 * business-process events since the last aggregation. The constructor reads the delta event list,
 * response-group map and page size from ConnectorConfig once. Each getRequest call then refreshes
 * the last aggregation date and assembles one request per page. Criteria, response group and
 * integration-system filter come from static helpers in WorkDayFullAggregationRequest, and
 * WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest adds the date and event filter to
 * those criteria. The page number and chunk size go into a single response filter that is reused
 * across calls.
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

public class WorkDayEffectiveDatedDeltaRequest implements WorkDayRequest {

    private static Log _log =
            LogFactory.getLog(WorkDayEffectiveDatedDeltaRequest.class);
    /**
     * Created once in the constructor and overwritten by each build, so every Get_Workers_Request
     * this instance returns points at the same request type and response filter objects.
     */
    private Get_Workers_RequestType workerRequestType = null;
    private Response_FilterType responseFilter = null;
    private Map<String, String> responseGroupMap = null;
    private boolean excludeInactiveWorkers = false;
    private boolean includePhotos = false;
    private ConnectorConfig config = null;
    private int chunkCount = 100;

    private Date lastAggregationDate = null;
    private List<String> deltaBusinessProcesses = null;

    public WorkDayEffectiveDatedDeltaRequest(ConnectorConfig config) throws Exception {
        this.workerRequestType = new Get_Workers_RequestType();
        this.responseFilter = new Response_FilterType();
        this.config = config;

        // The configured event list is used only when it is non-null and non-empty; an empty
        // configured list falls back to WorkDayConstants.default_delta_events.
        this.deltaBusinessProcesses = (!Util.isEmpty((List) config.getAttribute("Delta_Aggregation_Events"))) ? (List) config.getAttribute("Delta_Aggregation_Events") : WorkDayConstants.default_delta_events;
        this.responseGroupMap = ((Map<String, String>) this.config.getAttribute("Configure_Response_Group") != null)
                ? (Map<String, String>) config.getAttribute("Configure_Response_Group")
                : new HashMap<String, String>();
        // Page size defaults to 100; a ChunkSize of "250" makes each page request ask for 250
        // workers.
        String chunk = config.getString("ChunkSize");
        if (Util.isNotNullOrEmpty(chunk)) {
            chunkCount = Util.atoi(chunk);
        }
    }

    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        // Refreshed before every page so lastAggregationDate is set when the delta criteria are
        // built; without this call the field keeps its initial null.
        setInitialParameters();
        return createEffectiveDatedDeltaRequest(pageNumber);
    }


    public Get_Workers_Request createEffectiveDatedDeltaRequest(int pageNumber) {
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
        
        // The resolved server time zone, last aggregation date and event list go to the helper,
        // which adds the delta filter onto the same criteria object that already holds any
        // integration-system data.
        WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
				lastAggregationDate, deltaBusinessProcesses, workerRequestCriteria);


		Page_type1 page_type=new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // A BigDecimal built from an int already has scale 0, so page 3 stays 3; the same applies
        // to the count below.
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
  		
  		// Transaction log data is left out of this response, whereas the future-dated request sets
  		// it to true.
  		workerResponseGroupType.setInclude_Transaction_Log_Data(false);
  		        
  		workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);
        
        return workerRequest;
        
    }
    public void setInitialParameters() {
    	this.lastAggregationDate=WorkDayCommonHelperUtility.getLastAggregationDate(config);
    }

}
