/*
 * Streams workers with future-dated hire events and converts each one using the configured lists
 * of hire, termination and extra business-process events. The constructor copies the configured
 * event lists into fresh lists, falling back to the WorkDayConstants defaults when they are unset.
 * next applies the shared worker formatting, then formatDeltROs, then a check against ids recorded
 * as terminating today. Paging matches the other delta iterators and raises
 * isFutureEffectiveHireDeltaDone when a fetched page is empty.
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
public class WorkDayFutureEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayFutureEffectiveDatedHireIterator.class);
	
	private Schema workdaySchema = null;
	
	private ConnectorConfig config = null;
	
	private WorkDayRequest deltaWorkerRequest = null;
	
	private WorkDayVariablesUtility workDayVariables = null;
	
	// Holds the hire event names passed to formatDeltROs: Future_Hire_Events when configured,
	// otherwise the default list.
	private List<String> futureHiringEvents = null;

	private List<String> futureTerminationEvents = null;
	
	// Stays null when Future_Data_Business_Process is not configured, and formatDeltROs then
	// receives null.
	private List<String> futureDataBusinessProcesses = null;

	public WorkDayFutureEffectiveDatedHireIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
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
		// Adding into new lists means later changes to these fields do not alter the configured
		// lists or the shared default constants.
		this.futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events") != null ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
		this.futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events") != null ?(List<String>)  config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
		this.futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
	}

	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		if (!this.stopIteration) {
			_log.info("Fetching Future Effective dated hire delta workers for page : " + pageCount + "start time : " + new Date());
			return getWorkers(deltaWorkerRequest.getRequest(this.pageCount));
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		// Page one is fetched on the first call, and a page that Util.isEmpty reports as empty
		// becomes an empty map.
		if (this.it == null) {
			Map<String, Map<String, Object>> workersMap = getAllWorkers();
			this.it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
		}
		// Another page is requested on each call while the current one is exhausted, and an empty
		// page marks this stage done.
		if (!this.it.hasNext()) {
			this.it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if (!hasNext) {
				workDayVariables.isFutureEffectiveHireDeltaDone = true;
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
		// Termination_Attributes falls back to the defaults when it is unset or empty, and the
		// time zone comes from the ServerTimeZone setting. obj is replaced by the returned map.
		obj = WorkDayCommonHelperUtility.formatDeltROs(obj, Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes: (List<String>) config.getAttribute("Termination_Attributes"),
				this.futureHiringEvents, this.futureTerminationEvents, 
				this.futureDataBusinessProcesses, 
				this.workdaySchema.getAttributeNames(),
				WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));
		// Takes the formatDeltROs result and checks it against the ids recorded as terminating
		// today, which WorkDayEffectiveDatedTerminateIterator adds to the shared set.
		obj = WorkDayCommonHelperUtility.checkIfWorkerTerminatingAndConvertedToday(obj, workDayVariables.getTerminatedWorkerIDsInDelta());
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

	/* 
	 * Additional helper methods for future events
	 */
	
	public void prepareFutureBusinessProcessList() {
		// Unlike the constructor, this assigns the lists that getAttribute returns instead of
		// copying them. It also keeps the current futureDataBusinessProcesses when none is
		// configured.
		this.futureHiringEvents = config.getAttribute("Future_Hire_Events") != null ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;
		this.futureTerminationEvents = config.getAttribute("Future_Termination_Events") != null ?(List<String>)  config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events;
		_log.debug("Future hiring events " + this.futureHiringEvents);
		_log.debug("Future terminating events " + this.futureTerminationEvents);
		if ((List<String>) config.getAttribute("Future_Data_Business_Process") != null) {
			_log.debug("Found Additional Future Data Business process Key " + (List<String>) config.getAttribute("Future_Data_Business_Process"));
			this.futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
		}
	}
	
	@Override
	protected void addRequiredIds(String id) {}
	
}
