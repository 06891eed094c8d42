/*
 * Reads worker records from a SOAP service and returns them as account maps, one at a time. A stub
 * with a WS-Security login header and the XSLT that shapes each response are built lazily on first
 * use, then cached on the instance and shared by testConnection, iterate and read. iterate returns
 * a delta iterator when delta aggregation is switched on and a last aggregation date is saved.
 * Otherwise FullAggregationIterator chains up to three worker reads, and once all of them are
 * exhausted it saves its start time as that date. That saved date is what enables the delta path
 * on a later run.
 */
package eldevan.connector;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import connector.common.Util;
import eldevan.AbstractConnector;
import eldevan.Axis2ConfigurationContextFactory;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.connector.workday.iterator.WorkDayActiveWorkerIterator;
import eldevan.connector.workday.iterator.WorkDayActiveWorkerViaOrgIterator;
import eldevan.connector.workday.iterator.WorkDayDeltaIterator;
import eldevan.connector.workday.iterator.WorkDayFutureHiringWorkerIterator;
import eldevan.connector.workday.iterator.WorkDayGetObjectHandler;
import eldevan.connector.workday.iterator.WorkDayTerminatedWorkerIterator;
import eldevan.connector.workday.requests.WorkDayActiveWorkerRequest;
import eldevan.connector.workday.requests.WorkDayActiveWorkerViaOrganizationRequest;
import eldevan.connector.workday.requests.WorkDayFutureHiringWorkerRequest;
import eldevan.connector.workday.requests.WorkDayTerminatedWorkerRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;
import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

/**
 * Read-only connector for the HR service's Human_Resources SOAP API: workers as accounts. A full
 * aggregation reads the active workers (by organization when FetchWorkersByOrganization is set),
 * then the future hires when EffectiveDateOffset is set, then the past terminations when
 * isInactiveWorkersAllowed is set. A delta aggregation (deltaAggregation, with a saved
 * lastAggregationDate) reads the transaction-log changes since then. Both keep the aggregation
 * date as connector state.
 */
public class WorkDay extends AbstractConnector {

    /**
     * One logger shared by every instance.
     */
    private static Log _log = LogFactory.getLog(WorkDay.class);

    /**
     * Both caches stay null until their getter first runs. After that they are never rebuilt, so
     * changes to the URL, credentials or attribute mappings need a new connector instance.
     */
    private Human_ResourcesServiceStub workDayHumanResourceStub = null;
    private String xsltRequest = null;

    /**
     * The stub for url/Human_Resources/version, sending the user and password as a WS-Security
     * UsernameToken header with every call.
     */
    Human_ResourcesServiceStub getStub() throws Exception {
        if (workDayHumanResourceStub == null) {
            String url = getRequiredString(WorkDayConstants.WORKDAY_URL);
            // A URL with or without a trailing slash gives the same endpoint: the URL, one "/",
            // the service name, "/", and the version taken from config.
            String endpoint = (url.endsWith("/") ? url : url + "/") + WorkDayConstants.WORKDAY_HUMAN_RESOURCE + "/"
                    + WorkDayCommonHelperUtility.getWorkdayAPIVersion(config);
            workDayHumanResourceStub = new Human_ResourcesServiceStub(
                    Axis2ConfigurationContextFactory.getConfigurationContext(null, null), endpoint);
            // Builds the tree Security > UsernameToken > Username and Password, all in the
            // configured namespace and prefix.
            OMFactory factory = OMAbstractFactory.getOMFactory();
            OMNamespace wsse = factory.createOMNamespace(WorkDayConstants._namespaceURI, WorkDayConstants._qnamePrefix);
            OMElement security = factory.createOMElement("Security", wsse);
            OMElement token = factory.createOMElement("UsernameToken", wsse, security);
            factory.createOMElement("Username", wsse, token).setText(getRequiredString(WorkDayConstants.WORKDAY_USER));
            OMElement password = factory.createOMElement("Password", wsse, token);
            // The attribute carries no namespace of its own; the null argument leaves it
            // unqualified.
            password.addAttribute("Type", WorkDayConstants._passwordType, null);
            password.setText(getRequiredString(WorkDayConstants.WORKDAY_PASSWORD));
            // Attached once when the stub is created; because the stub is cached, every later call
            // on it carries the same header.
            workDayHumanResourceStub._getServiceClient().addHeader(security);
        }
        return workDayHumanResourceStub;
    }

    /**
     * The stylesheet that turns a Get_Workers response into objects: the schema's attributes
     * mapped in XpathAttributesMap, and FUTURE_ACTION and FUTURE_DATE from the transaction log,
     * for the default hire and termination events and any Future_Data_Business_Process.
     */
    @SuppressWarnings("unchecked")
    String getXsltRequest() throws Exception {
        if (xsltRequest == null) {
            // Insertion order is kept, so the stylesheet lists the attributes in the order of the
            // configured map.
            Map<String, String> map = new LinkedHashMap<String, String>();
            Object configured = config.getAttribute(WorkDayConstants.ATTRIBUTES_WITH_XPATH);
            // A value that is not a Map is ignored, so the map then holds only the two defaults
            // added below.
            if (configured instanceof Map) {
                map.putAll((Map<String, String>) configured);
            }
            // The responsePrefix setting, when it is non-empty, replaces the default namespace
            // prefix in every generated XPath.
            String prefix = Util.isNotNullOrEmpty(getString("responsePrefix")) ? getString("responsePrefix")
                    : WorkDayConstants.NAMESAPCE_PREFIX_NS1;
            List<String> futureDataBP = getAsStringList(config.getAttribute(WorkDayConstants.FUTURE_DATA_BUSINESS_PROCESS));
            // Configured XPaths for the future action and date win; the generated ones only fill
            // in names the map lacks.
            if (!map.containsKey(WorkDayConstants.ATTR_FUTURE_ACTION)) {
                map.put(WorkDayConstants.ATTR_FUTURE_ACTION, WorkDayCommonHelperUtility.createActionXpathForDeltaEvents(
                        futureDataBP, WorkDayConstants.FUTURE_ACTION_DEFAULT_XPATH, prefix));
            }
            if (!map.containsKey(WorkDayConstants.ATTR_FUTURE_DATE)) {
                map.put(WorkDayConstants.ATTR_FUTURE_DATE, WorkDayCommonHelperUtility.createDateXpathForDeltaEvents(
                        futureDataBP, WorkDayConstants.FUTURE_DATE_DEFAULT_XPATH, prefix));
            }
            // The stylesheet is built from the merged map, the account schema's attribute names,
            // the prefix and the optional XSLTStart and XSLTEnd fragments.
            xsltRequest = WorkDayCommonHelperUtility.createXSLTXmlForTransactionEventsInDelta(map,
                    config.getSchema(TYPE_ACCOUNT).getAttributeNames(), prefix, getString("XSLTStart"), getString("XSLTEnd"));
        }
        return xsltRequest;
    }

    /**
     * Sends one Get_Workers page of active workers; a fault or a refused login fails the test.
     */
    @Override
    public void testConnection() throws ConnectorException {
        try {
            // The request for page 1 alone; one successful page is enough to prove the URL,
            // version and login.
            Get_Workers_Request request = new WorkDayActiveWorkerRequest(config).getRequest(1);
            SoapServiceInvokeUtility.invokeSoapOperation(request, null, getStub()._getServiceClient(), "get_Workers",
                    "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput");
        } catch (ConnectorException e) {
            // Connector exceptions pass through unchanged, so they are not handed to the handler a
            // second time.
            throw e;
        } catch (Exception e) {
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
        }
    }

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
        try {
            // Both conditions are needed: the first run with the flag on has no saved date yet, so
            // it does a full aggregation, and that run saves the date.
            if (config.getBoolean(WorkDayConstants.CONFIG_DELTA_AGGREGATION)
                    && WorkDayCommonHelperUtility.getLastAggregationDate(config) != null) {
                _log.debug("Performing delta aggregation since " + WorkDayCommonHelperUtility.getLastAggregationDate(config));
                return new WorkDayDeltaIterator(getStub(), getXsltRequest(), config, filter, this);
            }
            return new FullAggregationIterator();
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
            // Reached only when the handler returns without throwing; the caller then gets null
            // instead of an iterator.
            return null;
        }
    }

    /**
     * One worker by Employee_ID or Contingent_Worker_ID; null when none is found.
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier) throws ConnectorException {
        try {
            Map<String, Object> worker = new WorkDayGetObjectHandler(getStub(), getXsltRequest(), config)
                    .getIndividualWorker(nativeIdentifier);
            if (Util.isEmpty(worker)) {
                return null;
            }
            // records merged with a future record come back formatted; the others still hold IS_ACTIVE
            if (worker.containsKey(WorkDayConstants.WORKER_IS_ACTIVE)) {
                // Only records that still hold the IS_ACTIVE entry are post-processed; records
                // that come back already formatted are returned as read.
                WorkDayCommonHelperUtility.processWorkerObject(worker, config, true);
            }
            return worker;
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
            // Reached only when the handler returns without throwing.
            return null;
        }
    }

    /**
     * Active workers, then future hires and past terminations as configured; once all are read,
     * the aggregation's start is kept as lastAggregationDate for the next delta.
     */
    class FullAggregationIterator implements Iterator<Map<String, Object>> {

        /**
         * Taken when the iterator is created, before the first page is read, so changes made while
         * the aggregation runs fall after the saved date and the next delta picks them up.
         */
        final Date start = new Date();
        /**
         * One object shared by the iterator of every phase.
         */
        final WorkDayVariablesUtility variables = new WorkDayVariablesUtility();
        Iterator<Map<String, Object>> it;
        /**
         * Phase 0 is active workers, 1 future hires, 2 terminated workers, and 3 means the state
         * has been saved.
         */
        int phase = 0;

        FullAggregationIterator() throws Exception {
            // The helper receives the negation of the exclude-inactive flag along with the
            // by-organization flag, and its answer picks which active-worker iterator starts the
            // chain.
            if (WorkDayCommonHelperUtility.checkFetchOrganizationFlag(!config.getBoolean(WorkDayConstants.EXCLUDE_INACTIVE_WORKERS),
                    config.getBoolean(WorkDayConstants.FETCH_WORKER_BY_ORGANIZATION), null)) {
                it = new WorkDayActiveWorkerViaOrgIterator(new WorkDayActiveWorkerViaOrganizationRequest(getStub(), config, variables),
                        getStub(), config, getXsltRequest(), variables);
            } else {
                it = new WorkDayActiveWorkerIterator(new WorkDayActiveWorkerRequest(config), getStub(), config, getXsltRequest(), variables);
            }
        }

        @Override
        public boolean hasNext() {
            try {
                // Moves to the next phase while the current iterator is exhausted. A phase whose
                // setting is off leaves the exhausted iterator in place, so the loop moves on
                // again: with no offset and the exclude flag off, the phase goes 1, 2, 3, the
                // state is saved, and hasNext returns false.
                while (!it.hasNext() && phase < 3) {
                    phase++;
                    if (phase == 1 && Util.isNotNullOrEmpty(getString(WorkDayConstants.EFFECTIVE_DATE_OFFSET))) {
                        it = new WorkDayFutureHiringWorkerIterator(new WorkDayFutureHiringWorkerRequest(config), getStub(), config,
                                getXsltRequest(), variables);
                    } else if (phase == 2 && config.getBoolean(WorkDayConstants.EXCLUDE_INACTIVE_WORKERS)) {
                        // Terminated workers are read only when the exclude-inactive flag is true.
                        it = new WorkDayTerminatedWorkerIterator(new WorkDayTerminatedWorkerRequest(config), getStub(), config,
                                getXsltRequest(), variables);
                    } else if (phase == 3) {
                        // Saved exactly once: after phase 3 the loop condition fails, so later
                        // hasNext calls skip this.
                        setConnectorState(WorkDayConstants.LAST_AGGREGATION_DATE, start);
                        saveConnectorState();
                    }
                }
            } catch (ConnectorException e) {
                throw e;
            } catch (Exception e) {
                // When the handler returns without throwing, the answer comes from whichever
                // iterator is current at that point.
                WorkDayExceptionHandler.checkingWorkdayException(e, null);
            }
            return it.hasNext();
        }

        @Override
        public Map<String, Object> next() {
            // Does not move between phases itself; callers must call hasNext first, or a call at a
            // phase boundary goes to the exhausted iterator.
            return it.next();
        }
    }
}
