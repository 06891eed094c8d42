/*
 * Streams effective-dated delta workers one at a time, fetching a page from Workday only when the
 * current page runs out. Each page comes from getWorkers with a request built from the current
 * page number. Worker ids are not recorded while parsing. When no further worker is found, the
 * shared WorkDayVariablesUtility marks the effective delta as done.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

/**
 * WorkDayEffectiveDatedDeltaIterator fetches the effective dated delta workers from WorkDay page by page and returns them one by one.
 * 
 * 
 */
public class WorkDayEffectiveDatedDeltaIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor,
        Iterator<Map<String, Object>> {
    
    private static Log     _log                = LogFactory.getLog(WorkDayEffectiveDatedDeltaIterator.class);
    private WorkDayRequest deltaWorkerRequest  = null;
    
    public WorkDayEffectiveDatedDeltaIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
            ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
        this.deltaWorkerRequest = request;
        this.config = config;
        this.workdaySchema = config.getSchema("account");
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;
        
    }
    
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        
        // Once the last page has been processed no request is sent and null is returned, which
        // callers treat as an empty page.
        if (!stopIteration) {
            _log.info("Fetching Effective dated delta workers for page : " + this.pageCount + "start time : " + new Date());
            return getWorkers(deltaWorkerRequest.getRequest(this.pageCount));
        }
        return null;
        
    }
    
    @Override
    public boolean hasNext() {
        
        // The first call fetches page 1 lazily; its iterator runs over the map's values view, so
        // remove() in next() deletes from that map.
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
        }
        if (!it.hasNext()) {
            // Only one further page is fetched per call, so an empty page returned before the last
            // one ends the iteration.
            it = iterateNextPage();
            boolean hasNext = it.hasNext();
            if (!hasNext) {
                // This is the shared flag that the done checks on the shared variables read; it is
                // set again on every call after the end.
                this.workDayVariables.isEffectiveDeltaDone = true;
            }
            return it.hasNext();
        } else {
            return it.hasNext();
        }
    }
    
    @Override
    public Map<String, Object> next() {
        Map<String, Object> obj = it.next();
        // Each worker is post-processed by the shared helpers before it is handed out, then
        // removed from its page collection.
        WorkDayCommonHelperUtility.processWorkerObject(obj, this.config, true);
        WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);
        _log.debug("Worker object " + obj);
        if (obj != null) {
            remove();
        }
        return obj;
    }
    
    /**
     * Left empty, so parsed ids are not added to the shared variables.
     */
    @Override
    protected void addRequiredIds(String id) {
        
       // Do Nothing
        
    }
    
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
        
        
    }
    
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workers = getAllWorkers();
        // Later pages are copied into an ArrayList, so remove() acts on the copy rather than the
        // response map.
        it = (!Util.isEmpty(workers)) ? new ArrayList<Map<String, Object>>((workers).values()).iterator() : new ArrayList<Map<String, Object>>()
                .iterator();
        return it;
    }
}
