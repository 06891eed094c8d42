/*
 * Pages through future hire events that are not effective-dated and turns each worker into a
 * delta-formatted map. The constructor reads the hire and termination event lists from
 * configuration, or the defaults, into its own lists, along with the optional extra business
 * process list. It also looks up the account schema, whose attribute names drive formatting.
 * hasNext loads pages lazily and sets isFutureNonEffectiveHireDeltaDone on the shared variables
 * when a fetched page is empty, which the wrapping WorkDayFutureNonEffectiveIterator reads to end
 * the hire phase. next formats each worker, then checks it against the terminated worker IDs
 * gathered during the terminate phase.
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

public class WorkDayFutureNonEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator
        implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static Log _log = LogFactory.getLog(WorkDayFutureNonEffectiveDatedHireIterator.class);
    /**
     * Account schema; its attribute names are passed to formatDeltROs for every worker.
     */
    private Schema workdaySchema = null;
    /**
     * This class keeps its own config and workDayVariables references besides those passed to the
     * superclass.
     */
    private ConnectorConfig config = null;
    private WorkDayRequest deltaWorkerRequest = null;
    private WorkDayVariablesUtility workDayVariables = null;
    private List<String> futureHiringEvents = null;
    private List<String> futureTerminationEvents = null;
    /**
     * Stays null when Future_Data_Business_Process is not configured, and is passed as is to
     * formatDeltROs.
     */
    private List<String> futureDataBusinessProcesses = null;

    public WorkDayFutureNonEffectiveDatedHireIterator(WorkDayRequest request,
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
        // The event lists are copied into new lists, so later changes to these fields do not touch
        // the configured lists.
        futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events") != null ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
        futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events") != null ? (List<String>) config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
        futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
    }

    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Returns null once stopIteration is set; otherwise requests page pageCount.
        if (!stopIteration) {
            _log.info("Fetching Future Non Effective dated hire delta workers for page : " + pageCount + "start time : " + new Date());
            return getWorkers(deltaWorkerRequest.getRequest(pageCount));
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            it = ((!Util.isEmpty(workersMap)) ? workersMap : new HashMap<String, Map<String, Object>>()).values()
                    .iterator();
        }

        if (!it.hasNext()) {
            it = iterateNextPage();
            boolean hasNext = it.hasNext();
            // The done flag is set only when a freshly fetched page is empty, not when the first
            // page was merely consumed.
            if (!hasNext) {
                this.workDayVariables.isFutureNonEffectiveHireDeltaDone = true;
            }
            return it.hasNext();
        } else
            return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {

        // Takes the next worker from the current page, so hasNext must have been called first.
        Map<String, Object> obj = it.next();

        // Workers pass through the steps in order: generic processing, employee type, then delta
        // formatting. Delta formatting uses Termination_Attributes, or the defaults when
        // Util.isEmpty says that list is empty, and the ServerTimeZone setting.
        WorkDayCommonHelperUtility.processWorkerObject(obj, config, true);
        WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);

        // This is to formatDelta Root Objects inside worker generic object
        obj = WorkDayCommonHelperUtility.formatDeltROs(obj,
                Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes"))
                        ? WorkDayConstants.default_termination_attributes
                        : (List<String>) config.getAttribute("Termination_Attributes"),
                futureHiringEvents, futureTerminationEvents, futureDataBusinessProcesses,
                workdaySchema.getAttributeNames(), WorkDayCommonHelperUtility
                        .getServerTimeZone(config.getString("ServerTimeZone")));
        // Uses the terminated worker IDs that the terminate iterator records through
        // addRequiredIds; the wrapper runs that phase before this one.
        obj = WorkDayCommonHelperUtility
                .checkIfWorkerTerminatingAndConvertedToday(obj,
                        this.workDayVariables.getTerminatedWorkerIDsInDelta());

        _log.debug("Worker object " + obj);
        // A null result is returned to the caller without removal.
        if (obj != null) {
            this.remove();
        }
        return obj;
    }

    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workers = getAllWorkers();
        // Copies the page values into a new list and stores the iterator in the field too.
        it = !Util.isEmpty(workers) ? new ArrayList(workers.values()).iterator()
                : new ArrayList<Map<String, Object>>().iterator();
        return it;
    }

    public void prepareFutureBusinessProcessList() {

        // Unlike the constructor, this assigns the configured lists directly rather than copying
        // them.
        futureHiringEvents = config.getAttribute("Future_Hire_Events") != null
                ? (List<String>) config.getAttribute("Future_Hire_Events")
                : WorkDayConstants.default_future_hire_events;
        futureTerminationEvents = config.getAttribute("Future_Termination_Events") != null
                ? (List<String>) config.getAttribute("Future_Termination_Events")
                : WorkDayConstants.default_future_termination_events;
        _log.debug("Future hiring events " + futureHiringEvents);
        _log.debug("Future terminating events " + futureTerminationEvents);
        // The extra business process list is replaced only when configured; otherwise the existing
        // value stays.
        if ((List<String>) config.getAttribute("Future_Data_Business_Process") != null) {
            _log.debug("Found Additional Future Data Business process Key "
                    + (List<String>) config.getAttribute("Future_Data_Business_Process"));
            futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
        }

    }

    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {

    }

    @Override
    protected void addRequiredIds(String id) {

    }

}
