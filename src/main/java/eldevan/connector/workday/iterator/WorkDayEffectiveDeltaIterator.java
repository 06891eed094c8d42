/*
 * Joins the effective-dated delta into one iterator by running three stages in a fixed order:
 * hires, then terminations, then the general effective-dated delta. Stage completion is read from
 * the done flags on the shared WorkDayVariablesUtility, and a later stage is built only after the
 * flags of the stages before it are set. Hires must come first because the terminate stage checks
 * workers against the hire ids gathered during that stage.
 */
package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayEffectiveDatedDeltaRequest;
import eldevan.connector.workday.requests.WorkDayEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

@SuppressWarnings("rawtypes")
public class WorkDayEffectiveDeltaIterator implements Iterator<Map<String, Object>> {

	private Human_ResourcesServiceStub workDayHumanResourceStub = null;
	
	/**
	 * Holds the current stage. It starts as the hire iterator and is replaced as each stage
	 * finishes.
	 */
	private Iterator<Map<String, Object>> it = null;
	
	private String xsltRequest = null;
	
	private ConnectorConfig config = null;
	
	private WorkDayVariablesUtility workDayVariables = null;
	
	public WorkDayEffectiveDeltaIterator(Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables, List<String> futureBusinessProcesses) throws Exception {
		this.config = config;
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
		it = new WorkDayEffectiveDatedHireIterator(new WorkDayEffectiveDatedHireRequest(this.config), this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables);
	}

	@Override
	public boolean hasNext() {
		try {
			// it.hasNext is evaluated before the flags are read, because a stage sets its own done
			// flag inside hasNext when it fetches an empty page.
			if (!it.hasNext() && workDayVariables.isEffectiveHireDeltaDone && !workDayVariables.isEffectiveTerminateDeltaDone) {
				it = new WorkDayEffectiveDatedTerminateIterator(new WorkDayEffectiveDatedTerminateRequest(config), this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables);
			}
			// This check runs right after a terminate stage may have been built, so a terminate
			// stage with nothing to return moves on to the general delta within the same call.
			if (!it.hasNext() && workDayVariables.isEffectiveTerminateDeltaDone && workDayVariables.isEffectiveHireDeltaDone && !workDayVariables.isEffectiveDeltaDone) {
				it = new WorkDayEffectiveDatedDeltaIterator(new WorkDayEffectiveDatedDeltaRequest(config), this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables);
			}
			// The run ends early only once isEffectiveDeltaDone is set; otherwise the answer comes
			// from the current stage below.
			if (!it.hasNext() && workDayVariables.isEffectiveDeltaDone) {
				return false;
			}
		} catch (Exception e) {
			// Failures from building a stage or fetching a page go to WorkDayExceptionHandler with
			// no extra context.
			WorkDayExceptionHandler.checkingWorkdayException(e, null);
		}
		return it.hasNext();
		
	}

	@Override
	public Map<String, Object> next() {
		// Delegates to whichever stage hasNext last installed, so hasNext must be called before
		// each next.
		return it.next();
	}

}
