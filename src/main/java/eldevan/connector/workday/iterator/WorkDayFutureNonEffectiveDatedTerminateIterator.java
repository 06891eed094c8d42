/*
 * Pages through future terminations that are not effective-dated and yields one delta-formatted
 * worker map at a time. It is the first phase run by WorkDayFutureNonEffectiveIterator. When a
 * fetched page is empty it sets isFutureNonEffectiveTerminateDeltaDone on the shared variables,
 * which lets the wrapper move on to hires. Through addRequiredIds it records terminated worker IDs
 * in the shared variables, the list the hire phase later checks workers against. Event lists come
 * from configuration or the defaults and are copied in the constructor.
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

public class WorkDayFutureNonEffectiveDatedTerminateIterator extends AbstractWorkDayWorkerIterator
        implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static Log _log = LogFactory.getLog(WorkDayFutureNonEffectiveDatedTerminateIterator.class);
    /**
     * Account schema whose attribute names are passed to formatDeltROs.
     */
    private Schema workdaySchema = null;
    private ConnectorConfig config = null;
    private WorkDayRequest deltaWorkerRequest = null;
    private WorkDayVariablesUtility workDayVariables = null;
    private List<String> futureTerminationEvents = null;
    private List<String> futureHiringEvents = null;
    /**
     * Null when Future_Data_Business_Process is not configured.
     */
    private List<String> futureDataBusinessProcesses = null;

    public WorkDayFutureNonEffectiveDatedTerminateIterator(WorkDayRequest request,
                                                           Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config,
                                                           String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
        this.deltaWorkerRequest = request;
        this.config = config;
        workdaySchema = this.config.getSchema("account");
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;

        futureHiringEvents = new ArrayList<String>();
        futureTerminationEvents = new ArrayList<String>();
        // Each event list falls back to its default when the setting is absent; the lists are
        // copies, not the configured objects.
        futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events") != null ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
        futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events") != null ? (List<String>) config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
        futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
    }

    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // No request is made once stopIteration is set, and null is returned instead of a page.
        if (!stopIteration) {
            _log.info("Fetching Future Non Effective dated terminate delta workers for page : " + pageCount + "start time : " + new Date());
            return getWorkers(deltaWorkerRequest.getRequest(pageCount));
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            // A first page that Util.isEmpty reports empty gives an empty iterator, so the next
            // check fetches another page right away.
            it = ((!Util.isEmpty(workersMap)) ? workersMap : new HashMap<String, Map<String, Object>>()).values()
                    .iterator();
        }

        if (!it.hasNext()) {
            it = iterateNextPage();
            boolean hasNext = it.hasNext();
            // For example, after two pages of workers, the call that finds the third page empty
            // sets the done flag and returns false.
            if (!hasNext)
                this.workDayVariables.isFutureNonEffectiveTerminateDeltaDone = true;
            return it.hasNext();
        } else
            return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        Map<String, Object> obj = it.next();
        // Processing order matters: generic processing and employee type run before formatDeltROs.
        // formatDeltROs uses Termination_Attributes, or the defaults when Util.isEmpty says that
        // list is empty, and the ServerTimeZone setting.
        WorkDayCommonHelperUtility.processWorkerObject(obj, config, true);
        WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);

        // This is to formatDelta Root Objects inside worker generic object
        obj = WorkDayCommonHelperUtility.formatDeltROs(obj,
                Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes"))
                        ? WorkDayConstants.default_termination_attributes
                        : (List<String>) config.getAttribute("Termination_Attributes"),
                futureHiringEvents, futureTerminationEvents, futureDataBusinessProcesses, workdaySchema.getAttributeNames(),WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));

        _log.debug("Worker object " + obj);
        // A null result is returned without removal.
        if (obj != null) {
            this.remove();
        }
        return obj;
    }

    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workers = getAllWorkers();
        // The page values are copied into a new list; the iterator is both stored in the field and
        // returned.
        it = !Util.isEmpty(workers) ? new ArrayList(workers.values()).iterator()
                : new ArrayList<Map<String, Object>>().iterator();
        return it;
    }

    @Override
    protected void addRequiredIds(String id) {
        // These IDs are what the hire phase checks through
        // checkIfWorkerTerminatingAndConvertedToday.
        this.workDayVariables.addTerminatedWorkerIDsInDelta(id);
    }

    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {

    }

}
