/*
 * Pages through Workday's terminated-worker results, parsing each page's XML response into worker
 * maps and serving them one by one through the Iterator contract. hasNext lazily loads the first
 * page and, when a page runs out, requests the page for the current pageCount. An empty page sets
 * terminatedWorkersFetched in the shared variables. getObjectFromXMLResponse builds objects from
 * object, attribute and value elements, falls back to the WORKER_WID value as key, and lets a
 * helper adjust each object against the active and future worker IDs. next post-processes each
 * worker before returning it.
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

public class WorkDayTerminatedWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayTerminatedWorkerIterator.class);
	/**
	 * Builds the request for each page number passed to getRequest.
	 */
	private WorkDayRequest pastTerminatedWorkerRequest = null;

	public WorkDayTerminatedWorkerIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariable) throws Exception {
		// Everything except the request goes to the superclass; config and workDayVariables used
		// below are the inherited fields.
		super(_log, workDayHumanResourceStub, xsltRequest, config, workVariable);
		this.pastTerminatedWorkerRequest = request;
	}

	public Map<String, Map<String, Object>> getAllWorkers() {
		// Once stopIteration is set, null is returned, and the callers below turn it into an empty
		// iterator.
		if (!stopIteration) {
			_log.info("Fetching terminated workers for page : " + pageCount + "start time : " + new Date());
			return getWorkers(pastTerminatedWorkerRequest.getRequest(pageCount));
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
			// When the current page is exhausted, fetch the next one. The fetched flag is set only
			// once a fetched page comes back empty.
			it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if (!hasNext)
				this.workDayVariables.terminatedWorkersFetched = true;
			return it.hasNext();
		} else
			return it.hasNext();
	}

	public Map<String, Object> next() {
		Map<String, Object> obj = it.next();
		WorkDayCommonHelperUtility.processWorkerObject(obj, config, true);
		WorkDayCommonHelperUtility.formatEmployeeType(obj, config);
		// remove() is this iterator's own method, called for each non-null worker; it is not
		// it.remove().
		if (obj != null)
			remove();
		return obj;
	}

	protected void addRequiredIds(String id) {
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
						// An attribute with value children is stored as a list, e.g. two values a
						// and b give [a, b]. Otherwise the attribute's own trimmed text is stored.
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

						// Without an id but with a WORKER_WID attribute, key the object by WORKER_WID
						if (Util.isNullOrEmpty(id) && widFound) {
							if (Util.isEmpty(object)) {
								object = new HashMap<String, Object>();
							}
							Object wid = object.get("WORKER_WID");
							// A multi-valued WORKER_WID is reduced to its first entry, so a stored
							// list [abc] yields the key abc. An empty list is left as is and keyed
							// by its toString.
							if (wid instanceof List && !((List<?>) wid).isEmpty()) {
								wid = ((List<?>) wid).get(0);
							}
							id = wid != null ? wid.toString() : "WORKER_WID";
						}

						// This runs after the key is settled. It reads the active and future
						// worker IDs held in the shared variables at the time this page is parsed,
						// and an empty result drops the object.
						object = WorkDayCommonHelperUtility.handlePastTerminatedConversionCases(object,
								this.workDayVariables.getActiveWorkerIDs(), this.workDayVariables.getFutureWorkerIDs());

						// populate the returned object.
						if (!Util.isEmpty(object)) {
							// A repeated id overwrites the earlier object. An object without an
							// id is keyed by its own WORKER_WID value.
							retVal.put(id, object);
						}

					} else if ("value".equals(element)) {
						// Each value's trimmed text joins the list opened by the enclosing
						// attribute tag.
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

	public Iterator<Map<String, Object>> iterateNextPage() {
		Map<String, Map<String, Object>> workers = getAllWorkers();
		// Called from hasNext once the current page is exhausted; an empty fetch yields an empty
		// iterator.
		it = !Util.isEmpty(workers) ? new ArrayList<Map<String, Object>>(workers.values()).iterator()
				: new ArrayList<Map<String, Object>>().iterator();
		return it;
	}

	public void processCustomization(Map customiztionMap) throws Exception {
	}

}
