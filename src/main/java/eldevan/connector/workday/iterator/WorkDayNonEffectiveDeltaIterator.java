package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayNonEffectiveDatedDeltaRequest;
import eldevan.connector.workday.requests.WorkDayNonEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayNonEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

/**
 * The non-effective (entered since the last aggregation) passes of a delta aggregation, chained as
 * in WorkDayEffectiveDeltaIterator: hire, then terminate, then the other delta events. The hire
 * and delta passes run through the effective-dated iterators with the non-effective requests, so
 * the flags those set are moved to the non-effective ones here, and the effective passes still run
 * after. Sets isNonEffectiveDeltaDone once the last pass is exhausted.
 */
public class WorkDayNonEffectiveDeltaIterator implements Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayNonEffectiveDeltaIterator.class);

	private Human_ResourcesServiceStub workDayHumanResourceStub = null;

	private Iterator<Map<String, Object>> it = null;

	private String xsltRequest = null;

	private ConnectorConfig config = null;

	private WorkDayVariablesUtility workDayVariables = null;

	/** 0 hire, 1 terminate, 2 delta, 3 done. */
	private int pass = 0;

	public WorkDayNonEffectiveDeltaIterator(Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables, List<String> futureBusinessProcesses) throws Exception {
		this.config = config;
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
		it = new WorkDayEffectiveDatedHireIterator(new WorkDayNonEffectiveDatedHireRequest(this.config), this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables);
	}

	@Override
	public boolean hasNext() {
		try {
			while (!it.hasNext() && pass < 3) {
				pass++;
				if (pass == 1) {
					workDayVariables.isNonEffectiveHireDeltaDone = true;
					workDayVariables.isEffectiveHireDeltaDone = false;
					_log.debug(" Performing non effective terminate delta aggregation ");
					it = new WorkDayNonEffectiveTerminateIterator(new WorkDayNonEffectiveDatedTerminateRequest(config), this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables);
				} else if (pass == 2) {
					_log.debug(" Performing non effective delta aggregation ");
					it = new WorkDayEffectiveDatedDeltaIterator(new WorkDayNonEffectiveDatedDeltaRequest(config), this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables);
				} else {
					workDayVariables.isNonEffectiveDeltaDone = true;
					workDayVariables.isEffectiveDeltaDone = false;
				}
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
