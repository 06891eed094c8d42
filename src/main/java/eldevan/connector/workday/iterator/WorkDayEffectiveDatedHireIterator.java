/*
 * Streams the workers hired in the current effective-dated delta, turning each page from the base
 * class's getWorkers into a flat run of worker maps. hasNext fetches page one lazily and asks for
 * the next page when the current one runs out. It raises isEffectiveHireDeltaDone on the shared
 * WorkDayVariablesUtility once a fetched page is empty. Ids given to addRequiredIds go into that
 * shared object, where the terminate stage reads them.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.Schema;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

@SuppressWarnings("rawtypes")
public class WorkDayEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayEffectiveDatedHireIterator.class);
	
	private Schema workdaySchema = null;
	
	private ConnectorConfig config = null;
	
	private WorkDayRequest deltaWorkerRequest = null;
	
	private WorkDayVariablesUtility workDayVariables = null;
	
	public WorkDayEffectiveDatedHireIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) {
		super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
		this.deltaWorkerRequest = request;
		this.config = config;
		this.workdaySchema = config.getSchema("account");
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
	}
	
	/**
	 * Returns null without making a request once stopIteration is set; otherwise it requests the
	 * page numbered by the current pageCount.
	 */
	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		if (!this.stopIteration) {
			_log.info("Fetching Effective dated hire delta workers for page : " + pageCount + "start time : " + new Date());
			return getWorkers(deltaWorkerRequest.getRequest(this.pageCount));
		}
		return null;
	}

	@Override
	public void processCustomization(Map tempCustomiztionMap) throws Exception {
		return;
	}

	@Override
	public boolean hasNext() {
		// The first call fetches page one, and a page that Util.isEmpty reports as empty is
		// swapped for an empty map.
		if (this.it == null) {
			Map<String, Map<String, Object>> workersMap = getAllWorkers();
			this.it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
		}
		// Each call made while the current page is exhausted requests another page. An empty
		// result marks the hire stage done, which WorkDayEffectiveDeltaIterator waits for before
		// it starts terminations.
		if (!this.it.hasNext()) {
			this.it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if (!hasNext) {
				workDayVariables.isEffectiveHireDeltaDone = true;
			}
			return this.it.hasNext();
		} else {
			return this.it.hasNext();
		}
	}

	@Override
	public Map<String, Object> next() {
		// Both helpers are called only for their effect on obj, and the same map reference is
		// returned.
		Map<String, Object> obj = this.it.next();
		WorkDayCommonHelperUtility.processWorkerObject(obj, this.config, true);
		WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);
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
	protected void addRequiredIds(String id) {
		// Saves the id in the shared hired set that WorkDayEffectiveDatedTerminateIterator passes
		// to checkForHiredWorkerHasTerminatedRecordInDelta.
		workDayVariables.addWorkerHiredInDelta(id);
	}
	
}
