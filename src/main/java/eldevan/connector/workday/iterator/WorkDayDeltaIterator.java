/*
 * Runs a delta aggregation as a chain of phase iterators that share one fresh
 * WorkDayVariablesUtility, always starting with the non-effective delta. When the current phase
 * has no more workers, hasNext starts the next phase whose conditions hold. Those conditions are
 * the done flags in the shared variables, the effective-dated check on the config and whether
 * EffectiveDateOffset is configured. When nothing remains, the last aggregation date is saved to
 * the config and to the connector state. The future business process list built from configuration
 * is passed only to the non-effective and effective delta phases.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.Filter;
import eldevan.connector.WorkDay;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayDeltaIterator implements Iterator<Map<String, Object>> {
    private static Log                          _log                          = LogFactory.getLog(WorkDayDeltaIterator.class);
    private Human_ResourcesServiceStub workDayHumanResourceStub    = null;
    /**
     * Current phase iterator; next() and remove() always act on whichever phase it holds.
     */
    private Iterator<Map<String, Object>>       it                            = null;
    private String                              xsltRequest                   = null;
    private ConnectorConfig                     config                        = null;
    private WorkDayVariablesUtility             workDayVariables              = null;
    private WorkDay                             connector                     = null;
    /**
     * Built once in the constructor and shared by reference with the phases that receive it.
     */
    private List<String>                        futureBusinessProcesses       = new ArrayList<String>();        
    
    public WorkDayDeltaIterator(Human_ResourcesServiceStub workDayHumanResourceStub, String xsltRequest, ConnectorConfig config, Filter filter,
            WorkDay connector) throws Exception {
        this.config = config;
        this.xsltRequest = xsltRequest;
        this.connector = connector;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        // A fresh variables object is shared by every phase, so the done flags one phase sets are
        // what hasNext reads to choose the next phase.
        this.workDayVariables = new WorkDayVariablesUtility();
        // The list is filled before it is handed to the first phase.
        prepareFutureBusinessProcessList();
        it = new WorkDayNonEffectiveDeltaIterator(this.workDayHumanResourceStub, this.config, this.xsltRequest, workDayVariables,futureBusinessProcesses);
        
    }
    
    @Override
    public boolean hasNext() {
        // After non-effective delta: effective delta, future non-effective and future effective delta (if effective date offset is set)
        try {
            // Effective Delta
            if (!it.hasNext() && workDayVariables.isNonEffectiveDeltaDone && !workDayVariables.isEffectiveDeltaDone
                    && !WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(this.config)) {
                _log.debug(" Performing effective delta aggregation ");
                // Each later check starts with !it.hasNext(), so it looks at the iterator just
                // created; a phase that has workers stops further phases from starting on this
                // call.
                it = new WorkDayEffectiveDeltaIterator(this.workDayHumanResourceStub, this.config, this.xsltRequest, workDayVariables,futureBusinessProcesses);
            }
            
            // Future Non-effective
            if (!it.hasNext() && workDayVariables.isNonEffectiveDeltaDone && Util.isNotNullOrEmpty(config.getString("EffectiveDateOffset"))
                    && !workDayVariables.isFutureNonEffectiveDatedDeltaCompleted()) {
                _log.debug(" Performing future non effective delta aggregation ");
                // Runs only when EffectiveDateOffset is set and the shared variables do not yet
                // mark future non-effective delta as complete.
                it = new WorkDayFutureNonEffectiveIterator(this.workDayHumanResourceStub, this.config, this.xsltRequest, workDayVariables);
            }
            
            // Future Effective 
            if (!it.hasNext() && workDayVariables.isNonEffectiveDeltaDone && !WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(this.config)
                    && Util.isNotNullOrEmpty(config.getString("EffectiveDateOffset")) && workDayVariables.isFutureNonEffectiveDatedDeltaCompleted()
                    && !workDayVariables.isFutureEffectiveDatdDeltaCompleted()) {
                _log.debug(" Performing future effective delta aggregation ");
                // Needs the same offset, the future non-effective delta marked complete and the
                // effective-dated delta not done according to the config.
                it = new WorkDayFutureEffectiveIterator(this.workDayHumanResourceStub, this.config, this.xsltRequest, workDayVariables);
            }
            
            if (!it.hasNext()) {
                // Runs on every call that finds no workers, so repeated hasNext calls at the end
                // save the state again with a new date.
                config.setAttribute("lastAggregationDate", new Date());
                connector.setConnectorState("lastAggregationDate", new Date());
                connector.saveConnectorState();
            }
            
        } catch (Exception e) {
            
            // Failures while switching phases or saving state go to the exception handler; if it
            // returns, the current iterator's hasNext decides the result.
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
        }
        
        return it.hasNext();
    }
    
    @Override
    public Map<String, Object> next() {
        return it.next();
    }
    
    @Override
    public void remove() {
        it.remove();
    }

    public void prepareFutureBusinessProcessList() {
        // Configured lists replace the defaults only when present; a configured empty list
        // therefore adds nothing instead of falling back.
        List<String> futureHireEvents = (((List) config.getAttribute("Future_Hire_Events") != null))
                ? (List) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;
        List<String> futureTerminationEvents = (((List) config.getAttribute("Future_Termination_Events") != null))
                ? (List) config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events;

        _log.debug("Future hiring events " + futureHireEvents);
        _log.debug("Future terminating events " + futureTerminationEvents);

        if (!Util.isEmpty(futureHireEvents)) {
            futureBusinessProcesses.addAll(futureHireEvents);
        }
        if (!Util.isEmpty(futureTerminationEvents)) {
            futureBusinessProcesses.addAll(futureTerminationEvents);
        }

        // Additional future data business processes from the configuration
        if ((List) config.getAttribute("Future_Data_Business_Process") != null) {
            _log.debug("Found Additional Future Data Business process Key " + (List) config.getAttribute("Future_Data_Business_Process"));
            futureBusinessProcesses.addAll((List) config.getAttribute("Future_Data_Business_Process"));
        }
      
    }

}
