/*
 * Streams active workers one at a time across a series of organizations, requesting each
 * organization's pages in turn. The organization position lives in the shared
 * WorkDayVariablesUtility as currentOrganizationIndex and totalOrganization. Only page numbers go
 * into the request itself. When an organization's last page has been processed, paging restarts at
 * 1 and the index advances. Organizations that return no workers are skipped. Every parsed worker
 * id is recorded through addRequiredIds, and once all organizations are exhausted the shared
 * variables are flagged as having fetched all active workers.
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
 * WorkDayActiveWorkerViaOrgIterator fetches the active workers from WorkDay page by page for all Organizations and returns them one by one.
 * 
 * 
 */
public class WorkDayActiveWorkerViaOrgIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {
    
    private static Log          _log                          = LogFactory.getLog(WorkDayActiveWorkerViaOrgIterator.class);
    private Human_ResourcesServiceStub workDayHumanResourceStub    = null;
    /**
     * Lets the very first call fetch without advancing the organization index or checking it
     * against totalOrganization.
     */
    private boolean             firstIterate                  = true;
    private WorkDayRequest      activeWorkerViaOrgRequest     = null;
    
    public WorkDayActiveWorkerViaOrgIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
            ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
        activeWorkerViaOrgRequest = request;
    }
    
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        
        if (firstIterate) {
            firstIterate = false;
            _log.info("Fetching active workers for page : " + this.pageCount + "start time : " + new Date());
            return getWorkers(activeWorkerViaOrgRequest.getRequest(this.pageCount));
            
        }
        
        // Resetting pageCount to 1 makes processWorkdayResponse re-read Total_Pages for the next
        // organization. Example with 2 organizations where the first has 2 pages: the calls fetch
        // org 0 page 1, org 0 page 2 (setting stopIteration), then org 1 page 1, and so on. After
        // org 1's last page, the next call moves the index to 2 and returns null.
        if (stopIteration) {
            stopIteration = false;
            pageCount = 1;
            this.workDayVariables.currentOrganizationIndex++;
        }
        if (this.workDayVariables.totalOrganization > this.workDayVariables.currentOrganizationIndex) {
            _log.info("Fetching active workers for page : " + this.pageCount + "start time : " + new Date());
            return getWorkers(activeWorkerViaOrgRequest.getRequest(this.pageCount));
        }
        
        return null;
        
    }
    
    @Override
    public boolean hasNext() {
        
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            // The first page iterator runs over the map's values view, so remove() in next()
            // deletes from that map.
            it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
        }
        
        // When the current page is exhausted, iterateNextPage fetches onward until a page has
        // workers or organizations run out.
        if (!it.hasNext()) {
            it = iterateNextPage();
            boolean hasNext = it.hasNext();
            if (!hasNext) {
                _log.debug("Active workers ID fetched via org : " + workDayVariables.activeWorkerIDs);
                // Logs the ids collected through addRequiredIds before flagging that all active
                // workers have been fetched.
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
        // removed from its page collection.
        WorkDayCommonHelperUtility.processWorkerObject(obj, this.config, true);
        WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);
        _log.debug("Worker object " + obj);
        if (obj != null) {
            _log.debug("File Number : " + obj.get("FILENUMBER"));
            remove();
        }
        return obj;
    }
    
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workers = getAllWorkers();
        
        // Keep fetching while organizations remain and no workers were returned
        while (this.workDayVariables.totalOrganization > this.workDayVariables.currentOrganizationIndex && Util.isEmpty(workers)) {
            workers = getAllWorkers();
        }
        
        // Later pages are copied into an ArrayList, so remove() acts on the copy.
        it = (!Util.isEmpty(workers)) ? new ArrayList<Map<String, Object>>((workers).values()).iterator() : new ArrayList<Map<String, Object>>()
                .iterator();
        return it;
    }
    
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
        
        
    }
    
    @Override
    protected void addRequiredIds(String id) {
        
        // Records every parsed active worker id in the shared variables as each page is parsed.
        this.workDayVariables.addActiveWorkerID(id);
    }
    
}
