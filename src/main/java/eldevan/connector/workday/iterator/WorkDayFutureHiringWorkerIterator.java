/*
 * Pages through future hiring workers and yields one formatted worker map at a time. hasNext loads
 * the first page lazily through getAllWorkers and asks for the next page when the current one runs
 * out. A fetched page that comes back empty sets the future-hiring-workers-fetched flag on the
 * shared variables and ends iteration. next formats each worker in three steps, the last of which
 * may turn it into null. Page requests are built from futureWorkerRequest using the inherited
 * pageCount.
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
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureHiringWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static Log _log = LogFactory.getLog(WorkDayFutureHiringWorkerIterator.class);
    private Human_ResourcesServiceStub workDayHumanResourceStub = null;
    private WorkDayRequest futureWorkerRequest = null;

    public WorkDayFutureHiringWorkerIterator(WorkDayRequest request,
                                             Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config,
                                             String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
        this.futureWorkerRequest = request;
    }

    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Once stopIteration is set, no request is sent and null is returned instead of a page.
        if (!stopIteration) {
            _log.info("Fetching future hiring workers for page : "
                    + pageCount + "start time : " + new Date());
            return getWorkers(futureWorkerRequest.getRequest(pageCount));
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            // A first page that Util.isEmpty reports empty becomes an empty iterator, so the check
            // below immediately tries the next page.
            it = ((!Util.isEmpty(workersMap)) ? workersMap : new HashMap<String, Map<String, Object>>()).values()
                    .iterator();
        }
        if (!it.hasNext()) {
            it = iterateNextPage();
            boolean hasNext = it.hasNext();
            // For example, a page of three workers gives three true answers; the fourth call
            // fetches again, and if that page is empty the flag is set and false is returned.
            if(!hasNext) workDayVariables.setFutureHiringWorkersFetched(true);
            return it.hasNext();
        } else
            return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        Map<String, Object> obj = it.next();
        WorkDayCommonHelperUtility.processWorkerObject(obj, config, true);
        WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);
        // Hire events come from the Future_Hire_Events setting, falling back to the default list
        // when it is absent, and are passed together with the active worker IDs.
        obj = WorkDayCommonHelperUtility
                .formatFutureHiringRO(obj, config.getAttribute("Future_Hire_Events") != null ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events,
                        this.workDayVariables.getActiveWorkerIDs(), this.workDayVariables);
        _log.debug("Worker object " + obj);
        // A null result is handed back to the caller as is.
        if (obj != null) {
            this.remove();
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {

    }

    @Override
    protected void addRequiredIds(String id) {
        // Records each ID in the shared variables' future worker IDs.
        this.workDayVariables.addFutureWorkerID(id);
    }

    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workers = getAllWorkers();
        // The page values are copied into a new list, and the iterator is stored in the field as
        // well as returned.
        it = !Util.isEmpty(workers) ? new ArrayList(workers.values()).iterator()
                : new ArrayList<Map<String, Object>>().iterator();
        return it;
    }

}
