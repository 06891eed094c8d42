/*
 * Streams active workers one at a time, fetching a page of them from Workday only when the current
 * page runs out. Each page comes from getWorkers with a request built from the current page
 * number. Every parsed worker id is recorded in the shared WorkDayVariablesUtility through
 * addRequiredIds. When no further worker is found, the shared variables are flagged as having
 * fetched all active workers.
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
 * WorkDayActiveWorkerIterator fetches the active workers from WorkDay page by page and returns them one by one.
 * 
 * 
 */
public class WorkDayActiveWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {
    
    private static Log          _log                  = LogFactory.getLog(WorkDayActiveWorkerIterator.class);
    private WorkDayRequest      activeWorkerRequest   = null;
    
    public WorkDayActiveWorkerIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config,
            String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
        activeWorkerRequest = request;
    }
    
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        
        // Once the last page has been processed no request is sent and null is returned, which
        // callers treat as an empty page.
        if (!stopIteration) {
            _log.info("Fetching active workers for page : " + this.pageCount + "start time : " + new Date());
            return getWorkers(activeWorkerRequest.getRequest(this.pageCount));
        }
        return null;
        
    }
    
    @Override
    public boolean hasNext() {
        
        // The first call fetches page 1 lazily; the first page iterator runs over the map's values
        // view, so remove() in next() also deletes from that map.
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
        }
        if (!it.hasNext()) {
            // Only one further page is fetched per call, so an empty page returned before the last
            // one ends the iteration.
            it = iterateNextPage();
            if (!it.hasNext()) {
                // Reached on every call after the end, so the flag may be set repeatedly.
                this.workDayVariables.setActiveWorkersFetched(true);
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
        // removed from the page collection.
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
        // Later pages are copied into an ArrayList, so remove() acts on the copy rather than the
        // response map.
        it = (!Util.isEmpty(workers)) ? new ArrayList<Map<String, Object>>((workers).values()).iterator() : new ArrayList<Map<String, Object>>()
                .iterator();
        return it;
    }
    
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
        
    }
    
    @Override
    protected void addRequiredIds(String id) {
        
        // Records every parsed active worker id in the shared variables, including ids of workers
        // not yet returned by next().
        this.workDayVariables.addActiveWorkerID(id);
        
    }
    
}
