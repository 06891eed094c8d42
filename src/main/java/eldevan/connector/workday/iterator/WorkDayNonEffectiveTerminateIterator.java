/*
 * Pages through a Workday delta of worker records, parsing each page's XML into maps keyed by
 * worker id and handing them out one at a time through the Iterator contract. hasNext fetches the
 * first page lazily, and when the current page is used up it asks getAllWorkers for the page built
 * for the current pageCount. The first empty page marks this delta done in the shared
 * WorkDayVariablesUtility. getObjectFromXMLResponse turns the response into objects, records
 * workers terminating today in the shared variables, and drops objects the helper methods empty
 * out. next post-processes each worker before returning it.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayNonEffectiveTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayNonEffectiveTerminateIterator.class);
	/**
	 * This class keeps its own config reference as well as passing it to the superclass, and next
	 * and the XML parser use this reference.
	 */
	private ConnectorConfig config = null;
	private WorkDayRequest deltaWorkerRequest = null;
	/**
	 * This is state shared with other iterators: it receives the done flag and the IDs of workers
	 * terminating today, and it supplies the workers hired in the delta.
	 */
	private WorkDayVariablesUtility workDayVariables = null;

	public WorkDayNonEffectiveTerminateIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
		super(_log, workDayHumanResourceStub, xsltRequest, config, workVariables);
		this.deltaWorkerRequest = request;
		this.config = config;
		// The account schema is what formatAdditionalMultiValuedAttributes receives for each
		// parsed object.
		this.workdaySchema = config.getSchema("account");
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
	}

	public Map<String, Map<String, Object>> getAllWorkers() {
		// Once stopIteration is set, null is returned, and the callers below turn it into an empty
		// iterator.
		if (!stopIteration) {
			_log.info("Fetching Effective dated terminate delta workers for page : " + pageCount + "start time : " + new Date());
			return getWorkers(deltaWorkerRequest.getRequest(pageCount));
		} else
			return null;
	}

	public boolean hasNext() {
		if (it == null) {
			Map<String, Map<String, Object>> workersMap = getAllWorkers();
			// Only on the first call: an empty first page becomes an empty iterator rather than
			// leaving it null.
			it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
		}
		if (!it.hasNext()) {
			// When the current page is exhausted, fetch the next one. If that page is also empty,
			// the delta is flagged done, so the flag is set only after a page comes back empty.
			it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if (!hasNext)
				workDayVariables.isNonEffectiveTerminateDeltaDone = true;
			return it.hasNext();

		} else
			return it.hasNext();
	}

	public Map<String, Object> next() {
		Map<String, Object> obj = it.next();
		WorkDayCommonHelperUtility.processWorkerObject(obj, config, true);
		WorkDayCommonHelperUtility.formatEmployeeType(obj, config);
		_log.debug("Worker object " + obj);
		// remove() is this iterator's own method, called for each non-null worker; it is not
		// it.remove().
		if (obj != null)
			remove();
		return obj;
	}

	public void processCustomization(Map tempCustomiztionMap) throws Exception {
	}

	public Iterator<Map<String, Object>> iterateNextPage() {
		Map<String, Map<String, Object>> workers = getAllWorkers();
		// Copies the page's values into a new list, so the iterator does not walk the map that
		// getAllWorkers returned.
		it = !Util.isEmpty(workers) ? new ArrayList<Map<String, Object>>(workers.values()).iterator()
				: new ArrayList<Map<String, Object>>().iterator();
		return it;
	}

	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
		_log.trace("formattedXmlResponse : " + formattedXmlResponse);
		Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
		Map<String, Object> object = null;
		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// DTD processing and external entity resolution are switched off, so the response is
		// parsed without loading anything it references.
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
			int eventType = xmlr.getEventType();
			// Text is accumulated across CHARACTERS events and reset at every end tag, so content
			// holds only the text since the last closing tag.
			StringBuilder chars = new StringBuilder();
			String id = null;
			String property = null, element = null, content;
			List<String> values = null;
			// This is set once per response and never cleared, so after any object has a
			// WORKER_WID attribute, every later object without an id uses the fallback key.
			boolean widFound = false;
			while (xmlr.hasNext()) {
				eventType = xmlr.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					element = xmlr.getLocalName();
					if ("object".equals(element)) {
						object = new HashMap<String, Object>();
						id = xmlr.getAttributeValue("", "id");
					} else if ("attribute".equals(element)) {
						property = xmlr.getAttributeValue("", "name");
						values = new ArrayList<String>();
						if (!widFound && "WORKER_WID".equals(property)) {
							widFound = true;
						}
					} else if ("value".equals(element)) {

					}
					break;
				case XMLStreamConstants.CHARACTERS:
					chars.append(xmlr.getText());
					break;
				case XMLStreamConstants.END_ELEMENT:
					element = xmlr.getLocalName();
					content = chars.toString().trim();
					chars = new StringBuilder();
					if ("attribute".equals(element)) {
						// An attribute with value children is stored as a list, e.g.
						// <value>a</value><value>b</value> gives [a, b]. Otherwise the attribute's
						// own trimmed text is stored, e.g. " x " gives "x".
						if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
							object.put(property, values);
						} else {
							if (!Util.isNotNullOrEmpty(content) && _log.isDebugEnabled()) {
								_log.debug("For Worker Id [" + id + "] unable to fetch Attribute [" + property
										+ "] Please check provided XPATH or check whether worker [" + id
										+ "] have permission to access [" + property + "]");
							}

							if (Util.isNotNullOrEmpty(property)) {
								object.put(property, content);
							}
						}
					} else if ("object".equals(element)) {
						object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(id, object, this.workdaySchema,
								config);

						// The helper may return an empty object; that object is then neither
						// flagged as terminating today nor added to retVal.
						object = WorkDayCommonHelperUtility.checkForHiredWorkerHasTerminatedRecordInDelta(object,
								workDayVariables.getWorkerHiredInDelta(), config);

						// This runs before the WORKER_WID fallback below, so it uses the id
						// attribute exactly as read from the object tag.
						if (!Util.isEmpty(object) && WorkDayCommonHelperUtility.isWorkerTerminatingToday(object, config)) {
							workDayVariables.addTerminatedWorkerIDsInDelta(id);
						}

						// Without an id but with a WORKER_WID attribute, key the object by WORKER_WID
						if (Util.isNullOrEmpty(id) && widFound) {
							if (Util.isEmpty(object)) {
								object = new HashMap<String, Object>();
							}
							// Objects without an id are keyed by their own WORKER_WID value, so
							// distinct workers keep distinct keys in retVal.
							Object wid = object.get("WORKER_WID");
							id = wid != null ? String.valueOf(wid) : "WORKER_WID";
						}
						// populate the returned object.
						if (!Util.isEmpty(object)) {
							// A repeated key overwrites the earlier object for that key.
							retVal.put(id, object);
						}
					} else if ("value".equals(element)) {
						values.add(content);
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			_log.error(e);
			throw e;
		}
		return retVal;
	}

	@Override
	protected void addRequiredIds(String id) {
	}

}
