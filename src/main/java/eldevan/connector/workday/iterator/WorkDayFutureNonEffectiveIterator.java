/*
 * Runs the two non-effective-dated future delta phases as one iterator: terminations first, then
 * hires. The constructor builds the terminate iterator. hasNext replaces it with a new hire
 * iterator once it is exhausted and the shared terminate-done flag is set. It sets
 * futureNonEffectiveDatedDeltaCompleted once both inner done flags are set and nothing remains.
 * Both inner iterators share the same WorkDayVariablesUtility, so the terminated IDs the first
 * phase records are visible to the second, and since phase changes happen only in hasNext, it must
 * precede each next.
 */
package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayFutureNonEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayFutureNonEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureNonEffectiveIterator implements Iterator<Map<String, Object>> {

    private Human_ResourcesServiceStub workDayHumanResourceStub = null;
    private Iterator<Map<String, Object>> it = null;
    private String xsltRequest = null;
    private ConnectorConfig config = null;
    private WorkDayVariablesUtility workDayVariables = null;

    public WorkDayFutureNonEffectiveIterator(Human_ResourcesServiceStub workDayHumanResourceStub,
                                             ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        this.config = config;
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;
        it = new WorkDayFutureNonEffectiveDatedTerminateIterator(new WorkDayFutureNonEffectiveDatedTerminateRequest(
                        this.config), this.workDayHumanResourceStub, config, xsltRequest, workDayVariables);
    }

    @Override
    public boolean hasNext() {
        try {
            // Checking the hire flag keeps an already finished hire phase from being started
            // again.
            if (!it.hasNext() &&
                    workDayVariables.isFutureNonEffectiveTerminateDeltaDone &&
                    !workDayVariables.isFutureNonEffectiveHireDeltaDone) {
                it = new WorkDayFutureNonEffectiveDatedHireIterator(new WorkDayFutureNonEffectiveDatedHireRequest(config), workDayHumanResourceStub, config, xsltRequest, workDayVariables);
            }

            if (!it.hasNext() &&
                    workDayVariables.isFutureNonEffectiveHireDeltaDone &&
                    workDayVariables.isFutureNonEffectiveTerminateDeltaDone) {
                workDayVariables.futureNonEffectiveDatedDeltaCompleted = true;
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
