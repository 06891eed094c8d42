/*
 * Streams the workers terminated in the current effective-dated delta and parses each response
 * itself by overriding getObjectFromXMLResponse. That parser walks the XML with StAX and builds
 * one map per object element. Each map is checked against the hired ids gathered by the hire
 * stage, and ids of workers terminating today go into the shared terminated set that
 * WorkDayFutureEffectiveDatedHireIterator reads. Paging follows the hire iterator's pattern and
 * raises isEffectiveTerminateDeltaDone when a fetched page is empty.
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
import eldevan.Schema;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Human_ResourcesServiceStub;

@SuppressWarnings("rawtypes")
public class WorkDayEffectiveDatedTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static Log _log = LogFactory.getLog(WorkDayEffectiveDatedTerminateIterator.class);
	
	private Schema workdaySchema = null;
	
	private ConnectorConfig config = null;
	
	private WorkDayRequest deltaWorkerRequest = null;
	
	private WorkDayVariablesUtility workDayVariables = null;
	
	public WorkDayEffectiveDatedTerminateIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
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
		if (!this.stopIteration) {
			_log.info("Fetching Effective dated terminate delta workers for page : " + pageCount + "start time : " + new Date());
			return getWorkers(deltaWorkerRequest.getRequest(this.pageCount));
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		// Page one is fetched lazily on the first call, and a page that Util.isEmpty reports as
		// empty becomes an empty map.
		if (this.it == null) {
			Map<String, Map<String, Object>> workersMap = getAllWorkers();
			this.it = (!Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>()).values().iterator();
		}
		// Every call made while the current page is exhausted requests another page, and an empty
		// page marks the terminate stage done.
		if (!this.it.hasNext()) {
			this.it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if (!hasNext) {
				workDayVariables.isEffectiveTerminateDeltaDone = true;
			} 
			return it.hasNext();
		} else {
			return this.it.hasNext();
		}
	}

	public void processCustomization(Map tempCustomiztionMap) throws Exception {
		return;
	}

	@Override
	public Map<String, Object> next() {
		Map<String, Object> obj = this.it.next();
		// Both helpers act on obj itself, and that same map is returned.
		WorkDayCommonHelperUtility.processWorkerObject(obj, this.config, true);
		WorkDayCommonHelperUtility.formatEmployeeType(obj, this.config);
		_log.debug("Worker object " + obj);
		if (obj != null) {
			remove();
		}
		return obj;
	}

	@Override
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
		_log.trace("formattedXmlResponse : " + formattedXmlResponse);
		Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
		Map<String, Object> object = null; 
		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// The response is plain data, so DTDs and external entities are never resolved
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlr;
		try {
			xmlr = xmlif.createXMLStreamReader("results",
					new StringReader(formattedXmlResponse));
			int eventType = xmlr.getEventType();
			
			// Text is gathered across CHARACTERS events because StAX may split one text node into
			// pieces. It is cleared at every end tag, so each value or attribute sees only its own
			// text.
			StringBuilder chars = new StringBuilder();
			String id = null, property = null, element = null;
			List<String> values = null;
			// widFound is set by the first WORKER_WID attribute anywhere in the response and is
			// never reset, so it holds for every later object.
			boolean widFound = false;
			while (xmlr.hasNext()) {
				eventType = xmlr.next();
				switch (eventType) {
				case XMLStreamConstants.CHARACTERS:
					chars.append(xmlr.getText());
						break;
				case XMLStreamConstants.START_ELEMENT:
					element = xmlr.getLocalName();
					if("object".equals(element)) {
						object = new HashMap<String, Object>();
						// StAX returns null when the object has no id attribute, and the
						// WORKER_WID fallback below handles that case.
						id = xmlr.getAttributeValue("", "id");
					} else if ("attribute".equals(element)) {
						property = xmlr.getAttributeValue("", "name");
						// Each attribute gets a fresh list, which its value children fill.
						values = new ArrayList<String>();
						if (!widFound && "WORKER_WID".equals(property)) {
							widFound = true;
						}
					} else if ("value".equals(element)) {
						
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					element = xmlr.getLocalName();
					String content = chars.toString().trim();
					chars = new StringBuilder();
					if ("attribute".equals(element)) {
						// Value children take precedence: a non-empty list is stored as a List.
						// Otherwise the trimmed text is stored as a String, even when it is empty,
						// provided the name is non-empty.
						if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
							object.put(property, values);
						} else {
							if (!Util.isNotNullOrEmpty(content)) {
								if (_log.isDebugEnabled()) {
									_log.debug("For Worker Id [" + id + "] unable to fetch Attribute ["
											+ property
											+ "] Please check provided XPATH or check whether worker ["
											+ id + "] have permission to access [" + property +"]");
								} 
							}
							if (Util.isNotNullOrEmpty(property)) {
								object.put(property, content);
							}
						}
					} else if ("object".equals(element)) {
						// The map gets the shared multi-valued formatting and is then checked
						// against the ids hired earlier in this delta. That set is filled only
						// after the hire stage has run.
						object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(
										id,
										object,
										workdaySchema,
										config);
						object = WorkDayCommonHelperUtility.checkForHiredWorkerHasTerminatedRecordInDelta(
										object,
										workDayVariables.getWorkerHiredInDelta(),
										config);
						// Only a non-empty result can be recorded as terminating today.
						if (!Util.isEmpty(object)) {
							if (WorkDayCommonHelperUtility.isWorkerTerminatingToday(object, config)) {
								workDayVariables.addTerminatedWorkerIDsInDelta(id);
							}
						}
						// An object without an id attribute is keyed by its own WORKER_WID value.
						if (Util.isNullOrEmpty(id) && widFound) {
							if (Util.isEmpty(object)) {
								object = new HashMap<String, Object>();
							}
							Object wid = object.get("WORKER_WID");
							// WORKER_WID is a List when it had value children, and that list is
							// never empty, so its first element is used. With no value at all, the
							// key is the literal text WORKER_WID.
							if (wid instanceof List && !((List<?>) wid).isEmpty()) {
								wid = ((List<?>) wid).get(0);
							}
							id = wid != null ? wid.toString() : "WORKER_WID";
						}
						// A later object with the same key replaces the earlier one in retVal.
						if (!Util.isEmpty(object)) {
							retVal.put(id, object);
						}
					} else if ("value".equals(element)) {
						// Assumes each value element sits inside an attribute, whose list was
						// created at the attribute's start tag.
						values.add(content);
					}
					break;
				default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			// Parse errors are logged and rethrown, so a malformed page returns no partial map.
			_log.error(e);
			throw e;
		}
		return retVal;
	}

	public Iterator<Map<String, Object>> iterateNextPage() {
		Map<String, Map<String, Object>> workers = getAllWorkers();
		this.it = (!Util.isEmpty(workers) ? new ArrayList<Map<String, Object>>(workers.values()) : new ArrayList<Map<String, Object>>()).iterator();
		return this.it;
	}

	@Override
	protected void addRequiredIds(String id) {
		
	}
}
