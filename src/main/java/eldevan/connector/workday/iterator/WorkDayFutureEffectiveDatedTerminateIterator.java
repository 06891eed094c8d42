/*
 * Streams workers with future-dated termination events and converts each through the same
 * formatDeltROs step as the future hire iterator. It uses configured or default event lists copied
 * at construction. Unlike that iterator, next skips the terminating-today check. hasNext raises
 * isFutureEffectiveTerminateDeltaDone when a fetched page is empty, and ids given to
 * addRequiredIds join the shared terminated set.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.Schema;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

@SuppressWarnings({ "rawtypes" })
public class WorkDayFutureEffectiveDatedTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayFutureEffectiveDatedTerminateIterator.class);
	
	private Schema workdaySchema = null;
	
	private ConnectorConfig config = null;
	
	private WorkDayRequest deltaWorkerRequest = null;
	
	private WorkDayVariablesUtility workDayVariables = null;
	
	// Both event lists are fresh copies of Future_Termination_Events and Future_Hire_Events, or of
	// the WorkDayConstants defaults when those settings are unset.
	private List<String> futureTerminationEvents = null;
	private List<String> futureHiringEvents = null;

	// Null when Future_Data_Business_Process is not configured.
	private List<String> futureDataBusinessProcesses = null;

	public WorkDayFutureEffectiveDatedTerminateIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
		super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
		this.deltaWorkerRequest = request;
		this.config = config;
		this.workdaySchema = config.getSchema("account");
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
		this.futureHiringEvents = new ArrayList<String>();
		this.futureTerminationEvents = new ArrayList<String>();
		this.futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events") != null ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
		this.futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events") != null ?(List<String>)  config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
		this.futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
	}

	
	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		// Returns null without making a request once stopIteration is set; otherwise it requests
		// the page at the current pageCount.
		if (!this.stopIteration) {
			_log.info("Fetching Future Effective dated terminate delta workers for page : " + pageCount + "start time : " + new Date());
			return getWorkers(deltaWorkerRequest.getRequest(this.pageCount));
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		// The first call fetches page one, and a page that Util.isEmpty reports as empty is
		// replaced by an empty map.
		if (this.it == null) {
			Map<String, Map<String, Object>> workersMap = getAllWorkers();
			this.it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
		}
		// Each call made while the current page is exhausted requests another page, and an empty
		// result marks this stage done.
		if (!this.it.hasNext()) {
			this.it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if (!hasNext) {
				workDayVariables.isFutureEffectiveTerminateDeltaDone = true;
			}
			return this.it.hasNext();
		} else {
			return this.it.hasNext();
		}
	}
	
	@Override
	public Map<String, Object> next() {
		Map<String, Object> obj = this.it.next();
		WorkDayCommonHelperUtility.processWorkerObject(obj, this.config, true);
		WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);
		// Termination_Attributes falls back to the WorkDayConstants defaults when Util.isEmpty
		// reports it empty. The map that formatDeltROs returns replaces obj, so later lines see
		// the converted worker.
		obj = WorkDayCommonHelperUtility.formatDeltROs(obj, Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes: (List<String>) config.getAttribute("Termination_Attributes"),
				this.futureHiringEvents,
				this.futureTerminationEvents,
			 	this.futureDataBusinessProcesses,
			 	this.workdaySchema.getAttributeNames(),
			 	WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));
		_log.debug("Worker object " + obj);
		if (obj != null) {
			remove();
		}
		return obj;
	}

	public Iterator<Map<String, Object>> iterateNextPage() {
		Map<String, Map<String, Object>> workers = getAllWorkers();
		this.it = (!Util.isEmpty(workers) ? new ArrayList<Map<String, Object>>(workers.values()) : new ArrayList<Map<String, Object>>()).iterator();
		return this.it;
	}

	@Override
	public void processCustomization(Map tempCustomiztionMap) throws Exception {}

	@Override
	protected void addRequiredIds(String id) {
		// Adds the id to the same shared set that WorkDayFutureEffectiveDatedHireIterator reads
		// through getTerminatedWorkerIDsInDelta.
		workDayVariables.addTerminatedWorkerIDsInDelta(id);
	}
	
}
