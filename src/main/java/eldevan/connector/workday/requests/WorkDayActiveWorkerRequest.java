/*
 * Builds paged Get_Workers requests for an active-worker aggregation, one per page number passed
 * to getRequest. The constructor reads the response-group map, page size and server time zone from
 * the connector config once. Each call then builds fresh criteria and response-group objects
 * through static helpers on WorkDayFullAggregationRequest. It writes the page, count and as-of
 * time into a request type and a response filter held in fields, so every returned request wraps
 * the same Get_Workers_RequestType, updated in place by the latest call.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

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

public class WorkDayActiveWorkerRequest implements WorkDayRequest{

    private static Log _log = LogFactory.getLog(WorkDayActiveWorkerRequest.class);

	/**
	 * Created once here and changed by every createActiveWorkerRequest call instead of being
	 * rebuilt per page.
	 */
	private Get_Workers_RequestType workerRequestType = null;
	private Response_FilterType responseFilter = null;
	private Map<String,String> responseGroupMap = null;
	/**
	 * Not reassigned in this class, so every request excludes inactive workers and leaves photos
	 * out.
	 */
	private boolean excludeInactiveWorkers = true;
	private boolean includePhotos = false;
	private ConnectorConfig config = null;
	/**
	 * Workers per page: 100 unless ChunkSize is a non-empty string, which Util.atoi then parses.
	 */
	private int chunkCount = 100;
	/**
	 * Captured once at construction, so every page carries the same as-of entry time rather than
	 * one taken when that page is built.
	 */
	private Calendar aggregationStartTime = null;

	public WorkDayActiveWorkerRequest(ConnectorConfig config) throws Exception {
		this.workerRequestType = new Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// The attribute is cast unchecked to a String map; when it is absent an empty map is used,
		// so the helpers never receive null.
		this.responseGroupMap = config.getAttribute("Configure_Response_Group") != null ?
				(Map<String, String>) config.getAttribute("Configure_Response_Group") : new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)){
			this.chunkCount = Util.atoi(chunk);
		}
		// Falls back to UTC when ServerTimeZone is not configured.
		aggregationStartTime = WorkDayCommonHelperUtility.intializeTransactionDate(config.getString("ServerTimeZone") != null ? config.getString("ServerTimeZone") : "UTC");
	}

    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
	    return createActiveWorkerRequest(pageNumber);
    }
	
	public Get_Workers_Request createActiveWorkerRequest(int pageNumber) {
		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, includePhotos);

		// IntegrationSystemID is a comma-separated string turned into a list; when the helper
		// yields null the criteria get no field-and-parameter data.
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));

		if (fieldAndParamCriteriaDataType != null)
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);

		// set the requested page number
		Page_type1 page_type = new Page_type1();
		// Page number and page size are both sent as whole-number decimals, e.g. page 3 becomes 3
		// with scale 0 and the default size becomes 100.
		BigDecimal page_num = new BigDecimal(pageNumber);
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);

		// set up workerRequestType with requested workers
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(page_type);

		Count_type1 count_of_account = new Count_type1();

		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);

		responseFilter.setCount(count_of_account);
		responseFilter.setAs_Of_Entry_DateTime(aggregationStartTime);


		workerRequestType.setRequest_Criteria(workerRequestCriteria);

		// Set the response group info.
		workerRequestType.setResponse_Group(workerResponseGroupType);

		// set the response filter on the request type
		workerRequestType.setResponse_Filter(responseFilter);

		workerRequest.setGet_Workers_Request(workerRequestType);

		return workerRequest;
	}
}
