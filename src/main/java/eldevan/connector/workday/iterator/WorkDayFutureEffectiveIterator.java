/*
 * Presents future-effective-dated terminations and then hires as one stream of worker maps. The
 * constructor starts with the terminate iterator. hasNext swaps in a fresh hire iterator once the
 * terminate one is exhausted and the shared terminate-done flag is set. It marks the whole
 * future-effective delta complete when both done flags are set and nothing remains. The flags live
 * on the shared WorkDayVariablesUtility, so this object, its inner iterators and the caller all
 * see the same state, and because phase changes happen only inside hasNext, callers must call
 * hasNext before each next.
 */
package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayFutureEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayFutureEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureEffectiveIterator implements Iterator<Map<String, Object>> {

    private Human_ResourcesServiceStub workDayHumanResourceStub = null;
    private Iterator<Map<String, Object>> it = null;
    private String xsltRequest = null;
    private ConnectorConfig config = null;
    private WorkDayVariablesUtility workDayVariables = null;

    public WorkDayFutureEffectiveIterator(Human_ResourcesServiceStub workDayHumanResourceStub,
                                          ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        this.config = config;
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;
        it = new WorkDayFutureEffectiveDatedTerminateIterator(new WorkDayFutureEffectiveDatedTerminateRequest(
                        this.config), this.workDayHumanResourceStub, config, xsltRequest, workDayVariables);
    }

    @Override
    public boolean hasNext() {
        try {
            // The hire-done check stops a finished hire phase from being rebuilt on later hasNext
            // calls.
            if (!it.hasNext() &&
                    workDayVariables.isFutureEffectiveTerminateDeltaDone &&
                    !workDayVariables.isFutureEffectiveHireDeltaDone) {
                it = new WorkDayFutureEffectiveDatedHireIterator(new WorkDayFutureEffectiveDatedHireRequest(config), workDayHumanResourceStub, config, xsltRequest, workDayVariables);
            }

            if (!it.hasNext() &&
                    workDayVariables.isFutureEffectiveHireDeltaDone &&
                    workDayVariables.isFutureEffectiveTerminateDeltaDone) {
                workDayVariables.futureEffectiveDatdDeltaCompleted = true;
            }
        } catch (Exception e) {
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
        }
        return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        return it.next();
    }

}
