/*
 * Turns each SFObject from a SOAP person query into one flat attribute map for a single person,
 * choosing among dated records by comparing them with the aggregator's server date. parse passes
 * each "person" element to parseData. parseData walks the element's DOM children and collects
 * personal, address and employment records. It then picks one employment with parseEmpInfoList and
 * one job with parseJobInfo, and stores future jobs and future terminations as a JSON string under
 * "FutureActions". The instance shares the statistic meter and the future user list with the
 * aggregator, and keeps sfObjUserIdList between calls: parseEmpInfoList writes it and parseData
 * reads it afterwards.
 */
package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.sfobject.SFObject;

import connector.common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import branobex.connector.ConnectorException;
import branobex.connector.LoggerUtil;
import branobex.connector.successfactors.CodeNameEnum;
import branobex.connector.successfactors.SuccessFactorsAccountAggregator;
import branobex.connector.successfactors.SuccessFactorsAccountAggregator.TYPE;
import branobex.connector.successfactors.SuccessFactorsStatisticMeter;
import branobex.connector.successfactors.dto.UserDetails;
import branobex.object.Application;

/**
 * Each instance is bound to one aggregator and application; the lists it holds persist across
 * every parse call on that instance.
 */
public class SuccessFactorsSoapXmlParser implements SuccessFactorsResponseParser {

	private static Log                                  log                       = LogFactory.getLog(SuccessFactorsSoapXmlParser.class);
	/**
	 * Receives every non-empty value that populateInternalDataMap stores under a display name
	 * equal to "Userid" in any letter case; duplicates are kept and the list is never cleared
	 * here.
	 */
	private List<String>                                _parsedUserIds            = new ArrayList<String>();

	private static final String                                 PHONE_INFORMATION_FAX                     = "phone_information-fax";
	private static final String                                 PHONE_INFORMATION_CELL                    = "phone_information-cell";
	private static final String                                 PHONE_INFORMATION_BUSINESS                = "phone_information-business";
	/**
	 * Key for the status code that populateInternalDataMap recognises as terminated when it reads
	 * emplStatus.
	 */
	private static final String                                 JOB_INFORMATION_EMPLSTATUS_TERMINATED     = "job_information-emplStatus-terminated";
	/**
	 * Key put with the value "yes" when a FUTURE person turns out to be a duplicate person id.
	 */
	private static final String                                 FUTURE_USER                               = "futureUser";
	/**
	 * Application attribute name whose map, when present, replaces or extends
	 * MULTIVALUE_ATTR_CODE_MAP.
	 */
	private static final String                                 MULTI_VALUE_ATTR_CODE_MAP                 = "multiValueAttrCodeMap";
	/**
	 * Supplies the server date, code-to-name lookups, user details, the active user list and the
	 * future user list.
	 */
	private SuccessFactorsAccountAggregator			    accountAggregator;
	private  Application app;
	private boolean isTerminated;
	/**
	 * Reference date; its yyyy-MM-dd text form in _serverDateInString is what every date
	 * comparison in this class uses.
	 */
	private Date _serverDate;
	private String _serverDateInString;
	/**
	 * Shared with the aggregator, so duplicates, persons with no job or no employment, and
	 * concurrent employments recorded here are visible to it.
	 */
	public SuccessFactorsStatisticMeter _statisticMeter;
	private List<String> _inactiveUserWithNoJobInfoList;
	/**
	 * Shared list object from the aggregator; parseData consults it only for INACTIVE persons and
	 * removes matched user ids through the aggregator.
	 */
	private List<String> _futureUserList;
	/**
	 * When true, coded fields keep the raw code from the XML instead of the looked-up display
	 * value.
	 */
	private boolean _isProvisionOperation;
	
	/**
	 * Maps a role key (business, cell, fax phone, terminated status) to the code expected in the
	 * XML; it is per instance, so overrides never reach other parsers.
	 */
	private final Map<String, String>                   MULTIVALUE_ATTR_CODE_MAP                  = new HashMap<String, String>();


	{
		// Instance initializers run before the constructor body, so these defaults exist before
		// updateMultiValueAttrMap can overwrite them.
		MULTIVALUE_ATTR_CODE_MAP.put(PHONE_INFORMATION_BUSINESS, "B");
		MULTIVALUE_ATTR_CODE_MAP.put(PHONE_INFORMATION_CELL, "C");
		MULTIVALUE_ATTR_CODE_MAP.put(PHONE_INFORMATION_FAX, "F");
		MULTIVALUE_ATTR_CODE_MAP.put(JOB_INFORMATION_EMPLSTATUS_TERMINATED, "T");
	}
	
	/**
	 * Order here is the order of parts in the combined "Address" string built by
	 * getDetailedAddress.
	 */
	private static final List<String> ADDRESS_ATTRS = Arrays.asList("address1", "address2", "city", "state",
			"zip_code", CodeNameEnum.COUNTRY.toString());
	
	/**
	 * Constructor to initialize account aggregator
	 * @param accountAggregator
	 */
	public SuccessFactorsSoapXmlParser(SuccessFactorsAccountAggregator accountAggregator, Application _app) {
		// Every value copied from the aggregator is read once here; later changes to the
		// aggregator's date or flag fields are not seen by this instance.
		this.accountAggregator = accountAggregator;
		this.app = _app;
		// The aggregator's formatted server date must be set before construction, because it is
		// formatted immediately below.
		_serverDate = accountAggregator._serverDateFormatted;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		_serverDateInString = formatter.format(_serverDate);
		_statisticMeter = accountAggregator._statisticMeter;
		_inactiveUserWithNoJobInfoList = accountAggregator._inactiveUserWithNoJobInfoList;
		_isProvisionOperation = accountAggregator.getIsProvisionOperation();
		_futureUserList = accountAggregator.getFutureUserList();
		// Must run after app is assigned, since it reads the application attribute.
		updateMultiValueAttrMap();

	}
	
	/**
	 * Method to update MULTIVALUE_ATTR_CODE_MAP object when custom mapping of multiValueAttrCode is found
	 */
	@SuppressWarnings("unchecked")
	private void updateMultiValueAttrMap() {
		// MULTIVALUE_ATTR_CODE_MAP belongs to this parser instance, so entries put here apply
		// only to it.
		if(app.getAttributeValue(MULTI_VALUE_ATTR_CODE_MAP) != null) {
			// The attribute is expected to be a Map of String to String; only the four role keys
			// defined above are ever looked up, so other entries have no effect.
			Map<String, String> attrMap = (Map<String, String>)app.getAttributeValue(MULTI_VALUE_ATTR_CODE_MAP);
			if(attrMap.keySet() != null) {
				Iterator<String> iterator = attrMap.keySet().iterator();
				String key;
				while(iterator.hasNext()) {
					key = iterator.next();
					// A custom entry with an existing key replaces the default code, e.g. mapping
					// the cell key to "M" makes phone_type "M" fill the Cell fields instead of
					// "C".
					MULTIVALUE_ATTR_CODE_MAP.put(key, attrMap.get(key));		
				}
			}
		}
	}

	
	/**
	 * @return userIds/personId of valid account in execution.
	 */
	@Override
	public List<String> getparsedUserIds() {
		// Returns the live list, so callers see ids added by later parses.
		return _parsedUserIds;
	}// getparsedUserIds

	/**
	 * Accept SFObject and extract all relevant details related to user. This
	 * data will be used to prepare iterator
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public Map<String, Object> parse(SFObject sfobject, List<String> userListInExecution, List<String> personIdList, TYPE type) throws Exception {

		if (sfobject == null) {
			if (log.isErrorEnabled())
				log.error("Unable to parse data as the sfobject received is null");
			// Null here versus an empty map below lets callers tell a missing object apart from a
			// person that produced no data.
			return null;
		}// if
		String sfObjectID = sfobject.getSFObjectChoice_type0().getId();
		Map<String, Object> personData = null;
		// Only elements named "person" are parsed; if several are present, personData holds the
		// result of the last successful one.
		OMElement[] omElement = sfobject.getExtraElement();		
		for (OMElement singleOMElement : omElement) {
			try {			
				if (singleOMElement.getLocalName().equals("person")) {
				    _statisticMeter.setCount(1);
					personData = parseData(singleOMElement, sfObjectID, userListInExecution, personIdList, type);				
				}
			} catch (Exception e) {
				// Only a message containing this code escapes the loop, as a ConnectorException;
				// any other failure is logged and personData keeps its earlier value.
				if(Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE00020")) {
					throw new ConnectorException("Service account don't have permission " + e.getMessage());
				}				
				log.error("Exception occured in parse method. Error details are :-" + e.getMessage(), e);
			}
			// Checked after every extra element, so the first element that leaves personData
			// empty, including a non-person element seen before any person, ends the call with an
			// empty map.
			if (Util.isEmpty(personData)) {
				return new HashMap<String, Object>();
			}
		}
		// With no extra elements the loop never runs and null is returned.
		return personData;
	}// parse

	/**
	 * Builds one map per personal_information node and appends it to the caller's list;
	 * getValidData later picks the record valid at the server date.
	 */
	private void parsePersonInformationNodeDetails(List<Map<String, Object>> personalInformationList, Node node) throws ConnectorException {
		Map<String, Object> mapToReturn = new HashMap<String, Object>();
		populateInternalDataMap(mapToReturn, node, "FormalName", "formal_name");
		populateInternalDataMap(mapToReturn, node, "PreferredName", "preferred_name");
		populateInternalDataMap(mapToReturn, node, "Salutation", "salutation");
		populateInternalDataMap(mapToReturn, node, "FirstName", "first_name");
		populateInternalDataMap(mapToReturn, node, "MiddleName", "middle_name");
		populateInternalDataMap(mapToReturn, node, "LastName", "last_name");
		populateInternalDataMap(mapToReturn, node, "Nationality", "nationality");
		populateInternalDataMap(mapToReturn, node, CodeNameEnum.GENDER, "Gender", "gender");
		// Dates are stored under their internal names so getValidData can read and then strip them
		// from the chosen record.
		populateInternalDataMap(mapToReturn, node, "start_date", "start_date");
		populateInternalDataMap(mapToReturn, node, "end_date", "end_date");
		// A node with none of these children adds nothing to the list.
		if (!Util.isEmpty(mapToReturn)) {
			if(null == personalInformationList) {
				personalInformationList = new ArrayList<Map<String,Object>>();
			}
			personalInformationList.add(mapToReturn);
		}
	}

	/**
	 * Builds one map per address_information node; the combined "Address" key is always written,
	 * so every node adds an entry even when all parts are missing.
	 */
	private void parseAddressInformationNodeDetails(List<Map<String, Object>> addressInfoList, Node node) throws ConnectorException {
		Map<String, Object> mapToReturn = new HashMap<String, Object>();
		populateInternalDataMap(mapToReturn, node, CodeNameEnum.COUNTRY, "Country", "country");
		populateInternalDataMap(mapToReturn, node, "address1", "address1");
		populateInternalDataMap(mapToReturn, node, "address2", "address2");
		populateInternalDataMap(mapToReturn, node, "city", "city");
		populateInternalDataMap(mapToReturn, node, "state", "state");
		populateInternalDataMap(mapToReturn, node, "zip_code", "zip_code");
		// Reads only the keys in ADDRESS_ATTRS, so the dates added afterwards never appear in the
		// combined string.
		getDetailedAddress(mapToReturn);
		populateInternalDataMap(mapToReturn, node, "start_date", "start_date");
		populateInternalDataMap(mapToReturn, node, "end_date", "end_date");
		if (!Util.isEmpty(mapToReturn)) {
			if(null == addressInfoList) {
				addressInfoList = new ArrayList<Map<String,Object>>();
			}
			addressInfoList.add(mapToReturn);
		}
	}

	/**
	 * Joins the present address parts in ADDRESS_ATTRS order with ", " and ends with a period,
	 * e.g. parts "A" and "B" give "A, B."; with no parts the value is an empty string.
	 */
	private void getDetailedAddress(Map<String, Object> mapToReturn) {
		StringBuffer nodeInfo = new StringBuffer();
		String key = "Address";
		Object textValue = "";
		for (String attrName : ADDRESS_ATTRS) {
			textValue = mapToReturn.get(attrName);
			// The literal text "null" is treated like a missing part.
			if (textValue != null && !textValue.toString().equals("null")) {
				nodeInfo.append(textValue);
				nodeInfo.append(", ");
			}
		}
		if (nodeInfo.length() > 0) {
			// Drops the final ", " (two characters) before the period is added.
			nodeInfo.setLength(nodeInfo.length() - 2);
			nodeInfo.append(".");
		}
		mapToReturn.put(key, nodeInfo.toString());
	}

	/**
	 * Writes phone fields straight into the person map, so a later phone_information node of the
	 * same type overwrites an earlier one; unknown types are ignored.
	 */
	private void parsePhoneInformationNodeDetails(Map<String, Object> mapToReturn, Node node) {
		String phoneTypeNodeValue = parseInternalData(node, "phone_type");
		if (Util.isNotNullOrEmpty(phoneTypeNodeValue)) {
			// Codes come from MULTIVALUE_ATTR_CODE_MAP, so application overrides decide which
			// phone_type means business, cell or fax.
			if (phoneTypeNodeValue.equals(MULTIVALUE_ATTR_CODE_MAP.get(PHONE_INFORMATION_BUSINESS))) {
				mapToReturn.put("BusinessPhone", parseInternalData(node, "phone_number"));
				mapToReturn.put("BusinessPhoneCountryCode", parseInternalData(node, "country_code"));
				mapToReturn.put("BusinessExtension", parseInternalData(node, "extension"));
			} else if (phoneTypeNodeValue.equals(MULTIVALUE_ATTR_CODE_MAP.get(PHONE_INFORMATION_CELL))) {
				mapToReturn.put("Cell", parseInternalData(node, "phone_number"));
				mapToReturn.put("CellCountryCode", parseInternalData(node, "country_code"));
			} else if (phoneTypeNodeValue.equals(MULTIVALUE_ATTR_CODE_MAP.get(PHONE_INFORMATION_FAX))) {
				mapToReturn.put("Fax", parseInternalData(node, "phone_number"));
			}
		} else {
			if (log.isWarnEnabled())
				log.warn("Phone type value is parsed as empty.");
		}

	}

	/**
	 * Only a node whose isPrimary value passes Util.otob contributes, and only when its address is
	 * non-empty; the last such node wins.
	 */
	private void parseEmailInformationNodeDetails(Map<String, Object> mapToReturn, Node node) {
		String isPrimary;
		isPrimary = parseInternalData(node, "isPrimary");
		if (Util.otob(isPrimary)) {
			String primaryEmailAddress = parseInternalData(node, "email_address");
			if (Util.isNotNullOrEmpty(primaryEmailAddress)) {
				mapToReturn.put("PrimaryEmailAddress", primaryEmailAddress);
			}
		}
	}

	/**
	 * Collects employment-level fields into a temporary map and merges it into actualMap at the
	 * end.
	 */
	private void parseEmploymentInformationNodeDetails(Map<String, Object> actualMap, Node node) throws ConnectorException {
		Map<String, Object> mapToReturn = new HashMap<String, Object>();
		// Compared with equals, so only the exact lowercase text "true" marks a contingent worker.
		String isContingent = "true";
		// update apps local identity list.
		populateInternalDataMap(mapToReturn, node, "Userid", "user_id");
		populateInternalDataMap(mapToReturn, node, "Event Started Date", "start_date");
		populateInternalDataMap(mapToReturn, node, "Original Start Date", "originalStartDate");
		populateInternalDataMap(mapToReturn, node, CodeNameEnum.ASSIGNMENT_TYPE, "AssignmentType", "assignment_type");
		populateInternalDataMap(mapToReturn, node, "ServiceDate", "serviceDate");
		populateInternalDataMap(mapToReturn, node, "LastDateWorked", "lastDateWorked");
		String isContingentWorker = parseInternalData(node, "isContingentWorker");
		if (Util.isNotNullOrEmpty(isContingentWorker)) {
			if (isContingentWorker.equals(isContingent)) {
				// For contingent workers the contract end date is stored under "ContractEndDate";
				// others get no such key.
				populateInternalDataMap(mapToReturn, node, "ContractEndDate", "end_date");
			}
		}
		// Stored even when null, so the merged map always gains this key.
		mapToReturn.put("IsContingentWorker", isContingentWorker);
		actualMap.putAll(mapToReturn);
	}

	/**
	 * Collects one job_information node; jobStartDate and jobEndDate written here drive every
	 * later date decision on jobs.
	 */
	private void parseJobInformationNodeDetails(Map<String, Object> actualMap, Node innerNode) throws ConnectorException {
		Map<String, Object> mapToReturn = new HashMap<String, Object>();

		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.EMPLOYEE_CLASS, "EmployeeClass", "employee_class");
		populateInternalDataMap(mapToReturn, innerNode, "IsFullTime", "is_fulltime_employee");
		// EmployeeStatus holds the looked-up display value (or the raw code in provision mode);
		// parseJobInfo compares it with "Active" and setTerminationStartDate with "Terminated".
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.EMPLOYEE_STATUS, "EmployeeStatus", "emplStatus");
		populateInternalDataMap(mapToReturn, innerNode, "JobEvent", "event");
		populateInternalDataMap(mapToReturn, innerNode, "JobEventReason", "event_reason");
		populateInternalDataMap(mapToReturn, innerNode, "jobStartDate", "start_date");
		populateInternalDataMap(mapToReturn, innerNode, "jobEndDate", "end_date");
		populateInternalDataMap(mapToReturn, innerNode, "JobTitle", "job_title");
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.BUSINESS_UNIT, "BusinessUnit", "business_unit");
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.DIVISION, "Division", "division");
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.LOCATION, "Location", "location");
		populateInternalDataMap(mapToReturn, innerNode, "PositionNumber", "position");
		populateInternalDataMap(mapToReturn, innerNode, "JobInfoLastModified", "last_modified_on");
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.DEPARTMENT, "Department", "department");
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.COMPANY, "Company", "company");
		populateInternalDataMap(mapToReturn, innerNode, "Job Classification", "job_code");
		populateInternalDataMap(mapToReturn, innerNode, "ManagerID", "manager_person_id");
		populateInternalDataMap(mapToReturn, innerNode, "Position Entry Date", "positionEntryDate");
		populateInternalDataMap(mapToReturn, innerNode, "FLSA", "flsa_status");
		// Both keys read the same cost_center element: CostCenter holds the looked-up name,
		// CostCenterID the raw value.
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.COST_CENTER, "CostCenter", "cost_center");
		populateInternalDataMap(mapToReturn, innerNode, "CostCenterID", "cost_center");
		populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.EMPLOYEE_TYPE, "EmployeeType", "employee_type");

		if (null != mapToReturn) {
			Object startedDate = mapToReturn.get("jobStartDate");
			Object endDate = mapToReturn.get("jobEndDate");
			// Copies the job dates under the event keys; in getActiveJobInfo, where employment and
			// job share one map, this replaces the employment's "Event Started Date".
			if (null != startedDate) {
				mapToReturn.put("Event Started Date", startedDate);
			}
			if (null != endDate) {
				mapToReturn.put("Event End Date", endDate);
			}
		}
		actualMap.putAll(mapToReturn);
	}
	
	/**
	 * Appends one job JSON string to the list under "jsonJobDetail", creating the list when the
	 * key is absent.
	 */
	@SuppressWarnings("unchecked")
	public void populatejsonJobInfoInMap(Map<String, Object> actualMap, String jsonJobInfo) {
		Object jsonJobDetailObj = actualMap.get("jsonJobDetail");
		List<String> jsonJobDetail = null;
		String empInfo = null;
		if (null == jsonJobDetailObj) {
			jsonJobDetail = new ArrayList<String>();
		}
		if (null != jsonJobDetailObj) {
			if (jsonJobDetailObj instanceof List) {
				jsonJobDetail = (List<String>) jsonJobDetailObj;
			}
		}
		// An empty or null job string adds nothing, and the list is stored only if it ends up
		// non-empty.
		if (Util.isNotNullOrEmpty(jsonJobInfo)) {
			Object jsonEmpDetailObj = actualMap.get("jsonEmpDetail");
			if (null != jsonEmpDetailObj && jsonEmpDetailObj instanceof List) {
				List<String> jsonEmpDetailList = (List<String>) jsonEmpDetailObj;
				if (!Util.isEmpty(jsonEmpDetailList)) {
					empInfo = jsonEmpDetailList.get(0);
					if (Util.isNotNullOrEmpty(empInfo)) {
						empInfo = removeLastCharFromJsonString(empInfo, '}');
						// The first employment JSON, minus a trailing '}', is placed directly
						// before the job JSON so both describe one entry.
						jsonJobInfo = empInfo + jsonJobInfo;
					}
				}
			}
			jsonJobDetail.add(jsonJobInfo);
		}
		if (!Util.isEmpty(jsonJobDetail)) {
			actualMap.put("jsonJobDetail", jsonJobDetail);
		}
	}

	/**
	 * Records an employment JSON string in the list under "jsonEmpDetail".
	 */
	@SuppressWarnings("unchecked")
	public void populatejsonEmpInfoInMap(Map<String, Object> actualMap, String jsonEmpInfo) {

		Object jsonEmpDetailObj = actualMap.get("jsonEmpDetail");
		List<String> jsonEmpDetail = null;
		if (null == jsonEmpDetailObj) {
			jsonEmpDetail = new ArrayList<String>();
			// A new list takes the value even when it is null or empty; an existing list only
			// takes non-empty values.
			jsonEmpDetail.add(jsonEmpInfo);
		}
		if (null != jsonEmpDetailObj) {
			if (jsonEmpDetailObj instanceof List) {
				jsonEmpDetail = (List<String>) jsonEmpDetailObj;
				if (Util.isNotNullOrEmpty(jsonEmpInfo)) {
					jsonEmpDetail.add(jsonEmpInfo);
				}
			}
		}
		// On an empty actualMap nothing is stored, so the first employment string is lost in that
		// case.
		if (!Util.isEmpty(actualMap)) {
			actualMap.put("jsonEmpDetail", jsonEmpDetail);
		}
	}
	

	/**
	 * Builds a brace-prefixed text from a map's non-empty String values; returns null for an empty
	 * map.
	 */
	public String createJsonObjectFromMap(Map<String, Object> mapToReturn,String infoType) {
		String jsonInfo = null;
		if (!Util.isEmpty(mapToReturn)) {
			// "empInfo" must match exactly, while any infoType ending in "jobInfo" selects the job
			// prefix.
			if (infoType.equals("empInfo")) {
				jsonInfo = "{employment_information: {";
			}
			if (infoType.endsWith("jobInfo")) {
				jsonInfo = "{job_information: {";
			}
			Set<String> keys = mapToReturn.keySet();
			Object valueObject;
			for (String key : keys) {					
				valueObject = mapToReturn.get(key);
				if (null != valueObject && valueObject instanceof String) {
					String value = (String) valueObject;
					if (Util.isNotNullOrEmpty(value)) {
						// Key order follows the map's iteration order; e.g. {Division=X} with
						// "jobInfo" yields {job_information: {"Division": "X"} after the trailing
						// comma is dropped and "}" appended.
						jsonInfo = jsonInfo + "\"" + key + "\": \""	+ value + "\",";
					}
				}
			}
			// Removes the comma left after the last pair.
			jsonInfo = removeLastCharFromJsonString(jsonInfo, ',');
			jsonInfo = jsonInfo + "}";
		}
		if(log.isDebugEnabled()){
			log.debug("json" + infoType + " to return is " + jsonInfo);
		}
		return jsonInfo;
	}
	
	/**
	 * Removes exactly one trailing character, and only when it equals toRemove; null or empty
	 * input is returned unchanged.
	 */
	private String removeLastCharFromJsonString(String value, char toRemove) {
		if (Util.isNotNullOrEmpty(value)) {
			char lastChar = value.charAt(value.length() - 1);
			if (lastChar == toRemove) {
				value = value.substring(0, value.length() - 1);
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Value final is " + value);
		}
		return value;
	}
	
	/**
	 * Produces the final map for one person element, or an empty map or null when the person is
	 * skipped; personIdList is updated as a side effect.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseData(OMElement singleOMElement, String sfObjectID, List<String> userList, List<String> personIdList, TYPE type) throws Exception {

		String personIdExternal;
		Element element = null;
		Map<String, Object> mapToReturn = new HashMap<String, Object>();
		String localName = singleOMElement.getQName().getLocalPart();
		// Converted to a W3C DOM element so the rest of the parsing can use Node and NodeList.
		element = XMLUtils.toDOM(singleOMElement);
		List<Map<String, Object>> emplInfoList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> personalInformationList = new ArrayList<Map<String, Object>>();
 		List<Map<String, Object>> addressInfoList = new ArrayList<Map<String,Object>>();

 		
 		
		if (log.isTraceEnabled())
			log.trace("Server date is " + _serverDate);
		try {
			if (element == null) {
				log.error("Element is null,Unable to get first element of the XML,The sfobjectID of person is " + sfObjectID);
			} else if (localName.equals("person")) {
				NodeList nodes = element.getChildNodes();
				int nodeCount = nodes.getLength();
				Node node;
				String nodeName;
				for (int i = 0; i < nodeCount; i++) {
					node = nodes.item(i);
					nodeName = node.getNodeName();
					// An empty external id stops the scan of the remaining children, but the
					// post-processing below still runs on what was collected.
					if (nodeName.equals("person_id_external")) {
						personIdExternal = node.getTextContent();
						if (Util.isNullOrEmpty(personIdExternal)) {
							if (log.isErrorEnabled())
								log.error("The person external id for an element is null,The ID of an elemnt is " + sfObjectID);
							// Ends the child loop only; records gathered so far are still
							// evaluated.
							break;
						} else {
							mapToReturn.put("Person ID External", personIdExternal);
						}

					} else if (nodeName.equals("person_id")) {
						String personID = node.getTextContent();
						if (Util.isNullOrEmpty(personID)) {
							if (log.isErrorEnabled())
								log.error("The person id for an element is null,The ID of an element is " + sfObjectID);
							break;
						} else  if (!Util.isEmpty(personIdList) && (Util.isNotNullOrEmpty(personID))	&& (personIdList.contains(personID))) {
							_statisticMeter.addToduplicatePersonIdSet(sfObjectID);
							if (type == TYPE.FUTURE) {
								mapToReturn.put(FUTURE_USER, "yes");
								mapToReturn.put("PersonID", personID);
							}							
							// For FUTURE duplicates the map carries the futureUser marker and
							// PersonID so the caller can recognise them.
							return mapToReturn;
						} else {
							// When the caller passes null, a local list is used and the caller
							// never sees the added id.
							if (null == personIdList) {
								personIdList = new ArrayList<String>();
							}
							personIdList.add(personID);
							_statisticMeter.addScannedUserList(personID);
							LoggerUtil.setNativeIdentity(personID);
							mapToReturn.put("PersonID", personID);
						}
					} else if (nodeName.equals("person_id_external")) {
						String personIDExternal = node.getTextContent();
						mapToReturn.put("Person ID External", personIDExternal);
					} else if (nodeName.equals("date_of_birth")) {
						String dateOfBirth = node.getTextContent();
						mapToReturn.put("Date Of Birth", dateOfBirth);
					} else if (nodeName.equals("personal_information")) {
						parsePersonInformationNodeDetails(personalInformationList,node);
					} else if (nodeName.equals("address_information")) {
						parseAddressInformationNodeDetails(addressInfoList,node);
					} else if (nodeName.equals("phone_information")) {
						parsePhoneInformationNodeDetails(mapToReturn, node);
					} else if (nodeName.equals("email_information")) {
						parseEmailInformationNodeDetails(mapToReturn, node);
					} else if (nodeName.equals("employment_information")) {
						// Needs "PersonID" already in the map, so person_id must come before
						// employment_information in the XML; otherwise the resulting exception is
						// wrapped below.
						Map<String, Object> empInfoMap = getAllEmploymentInfo(node, mapToReturn.get("PersonID").toString(), type);
						if (!Util.isEmpty(empInfoMap)) {
							emplInfoList.add(empInfoMap);
						} else {
							if (type == SuccessFactorsAccountAggregator.TYPE.ACTIVE) {
								_statisticMeter
										.addToNoEmploymentInfoActivePersonIDList(mapToReturn
												.get("PersonID").toString());
							} else if (type == SuccessFactorsAccountAggregator.TYPE.INACTIVE) {
								_statisticMeter.addToNoEmploymentInfoInActivePersonIDList(mapToReturn.get("PersonID").toString());
							} else if (type == SuccessFactorsAccountAggregator.TYPE.FUTURE) {
								_statisticMeter.addToNoEmploymentInfoFuturePersonIDList(mapToReturn.get("PersonID").toString());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure during the node walk is rethrown as a ConnectorException.
			throw new ConnectorException(e);
		}

		
		// Personal data is merged before address data, each as the single record chosen by
		// getValidData for this type.
		addValidDataToFinalMap(mapToReturn, personalInformationList, type);		
		addValidDataToFinalMap(mapToReturn, addressInfoList, type);

		List<Map<String, Object>> futureEmployments = null;
		List<Map<String, Object>> emplInfoListForFuture = null;
		
		if(!Util.isEmpty(emplInfoList)){
			// Shallow copy taken before getActiveEmployments removes future employments from
			// emplInfoList; the employment maps inside are shared.
			emplInfoListForFuture = new ArrayList<Map<String,Object>>(emplInfoList);// copying the current emp list
		}
		
		// get future data from employment information list & also futureEmployments with empStartDate>serverDate
		if(type == SuccessFactorsAccountAggregator.TYPE.ACTIVE || type == SuccessFactorsAccountAggregator.TYPE.INACTIVE){
			// With two or more employments, ACTIVE and INACTIVE persons have employments starting
			// after the server date moved out of emplInfoList into futureEmployments.
			if(!Util.isEmpty(emplInfoList) && emplInfoList.size() > 1){
				futureEmployments = getActiveEmployments(emplInfoList);
			}
		}
		

		
		// Also rewrites sfObjUserIdList with the user ids of emplInfoList.
		Map<String, Object> finalEmpInfoMap = parseEmpInfoList(emplInfoList, type);

		// If every employment was moved out as future, e.g. two employments both starting after
		// the server date, this reruns on the copy only to refill sfObjUserIdList; its result is
		// discarded.
		if(Util.isEmpty(sfObjUserIdList)){
			parseEmpInfoList(emplInfoListForFuture, type);
		}
		
		// Every non-empty map from parseEmpInfoList holds both keys; the flag is always removed
		// here, while activeEmploymentCount is removed only for concurrent employment and
		// otherwise reaches the final map.
		if(!Util.isEmpty(finalEmpInfoMap) && (boolean)finalEmpInfoMap.remove("isMultipleEmployment")){// if the flag is set, record the concurrent employment
			_statisticMeter.addToConcurrentEmpPersonIDList(sfObjectID);
			_statisticMeter.addToSkippedUserIdCountMultipleEmp(Integer.valueOf(finalEmpInfoMap.remove("activeEmploymentCount").toString()));
		}
		
		// Must run before getAllFutureEmpInfo below, which deletes non-future JobKey entries from
		// these same employment maps.
		Map<String, Object> validJobInfoMap = parseJobInfo(finalEmpInfoMap,	type);
		
		List<Map<String, Object>> terminationList = null;
		
		if(!Util.isEmpty(validJobInfoMap)){
			// Removed so the comma-separated key list, e.g. "JobKey1,JobKey3", does not reach the
			// final map.
			String terminationJobKeys = (String) validJobInfoMap.remove("TerminationInfo");
			if(null != terminationJobKeys){
				Map<String,Object> termJobMap = null;
				terminationList = new ArrayList<Map<String, Object>>();
				for(String jobkey : Arrays.asList(terminationJobKeys.split(","))){
					termJobMap = new HashMap<String, Object>();
					// Each future job becomes a one-entry map {JobKeyN: job}, the shape
					// formatDataInJson expects.
					termJobMap.put(jobkey, finalEmpInfoMap.get(jobkey));
					terminationList.add(termJobMap);
				}
			}
		}
				
		List<Map<String, Object>> futureEmploymentList = null;
		// Future employment information
		if (!Util.isEmpty(emplInfoList) && emplInfoList.size() > 1) {
			// Keeps, for each remaining employment, only jobs starting after the server date; the
			// maps are changed in place, so finalEmpInfoMap loses its current jobs too.
			futureEmploymentList = getAllFutureEmpInfo(emplInfoList);
		}
		
		// Adding future job for future user. We need to get future job information in case of future user
		if (type == SuccessFactorsAccountAggregator.TYPE.FUTURE) {
			if (Util.isEmpty(validJobInfoMap)) {
				// A FUTURE person with no job chosen gets the earliest future job; with a single
				// employment this list is null and nothing is found.
				validJobInfoMap = getFirstValidFutureRecord(futureEmploymentList);
			}
		}		
		// Future jobs of employments moved out by getActiveEmployments are kept as actions as
		// well.
		List<Map<String, Object>> futureJobDetailForSkippedEmployment = getAllFutureEmpInfo(futureEmployments);
		// The same job can arrive through more than one list; formatDataInJson drops identical
		// JSON entries.
		List<Map<String, Object>> finalEventList = new ArrayList<Map<String,Object>>(); 
		// for future event future employments and future data will be there.
		if(!Util.isEmpty(futureEmploymentList)){
			finalEventList.addAll(futureEmploymentList);
		}
		if(!Util.isEmpty(futureJobDetailForSkippedEmployment)){
			finalEventList.addAll(futureJobDetailForSkippedEmployment);
		}
		// future termination added
		if(!Util.isEmpty(terminationList)) {
			finalEventList.addAll(terminationList);
		}
		
		if(!Util.isEmpty(finalEventList)){
			String jsonData = formatDataInJson(finalEventList);            
			if(Util.isNotNullOrEmpty(jsonData)){
				// Stored only when at least one job produced JSON text.
				mapToReturn.put("FutureActions", jsonData);
			}
		}
		
		if (!Util.isEmpty(mapToReturn)) { // user data available
			// Adding user whose job info is not available
			
			if(Util.isEmpty(validJobInfoMap)){
				Object personId = mapToReturn.get("PersonID");
				if(personId != null){
					_statisticMeter.addToNoJobDataActivePersonIDList((String)personId);
				}
			}
			
			
			// Non-FUTURE persons with neither a job nor any action are skipped by returning an
			// empty map, which parse passes on.
			if (Util.isEmpty(finalEventList) && Util.isEmpty(validJobInfoMap)
					&& (type != SuccessFactorsAccountAggregator.TYPE.FUTURE)) {
				// no actions and no job info are available. Hence skipping user
				mapToReturn.clear();
				return mapToReturn;
			}
			
			if(!Util.isEmpty(finalEmpInfoMap)){
				// Employment fields are merged before job fields, so for keys present in both,
				// such as "Event Started Date", the job value wins.
				mapToReturn.putAll(finalEmpInfoMap);
			}
			
			if(!Util.isEmpty(validJobInfoMap)){
				// After the merge "Event Started Date" holds the chosen job's jobStartDate.
				mapToReturn.putAll(validJobInfoMap);
				Object jobEndDate = mapToReturn.get("jobEndDate");
				if(null != jobEndDate){
					mapToReturn.put("Event End Date", jobEndDate);
				}
				// adding termination start date and end date
				setTerminationStartDate(mapToReturn);
			}			
		}
		
		// Uses the user ids left in sfObjUserIdList by the last parseEmpInfoList call.
		if (type == SuccessFactorsAccountAggregator.TYPE.INACTIVE && !Util.isEmpty(_futureUserList)) {
			for(String userId : sfObjUserIdList){
				if (_futureUserList.contains(userId) && Util.isEmpty(validJobInfoMap)) {
					// A future user with no job is dropped from this run and its person id
					// released so a later object can take it.
					personIdList.remove(mapToReturn.get("PersonID"));
					mapToReturn.clear();
					return mapToReturn;
				} else {
					if (_futureUserList.contains(userId)) {
						// Otherwise the user is taken out of the aggregator's future list and the
						// map flagged, so it is not handled again as a future user.
						accountAggregator.removeUserInFutureUserList(userId);
						mapToReturn.put("isFutureRecordRemoved", "true");
					}
				}				
			}
		}
		
		if (!Util.isEmpty(mapToReturn)) { // if data is present filling all other details.

			// "Userid" must be present here; without it toString throws, and parse logs the
			// exception and returns an empty map.
			final UserDetails userDetails = accountAggregator.getUserDetails(mapToReturn.get("Userid").toString());
			if (null != userDetails) {
				mapToReturn.put("Username", userDetails.getUserName());
			}
			
			Object eventStartedDate = mapToReturn.get("Event Started Date");
			Object isContingetntWorker = mapToReturn.get("IsContingentWorker");
			// For INACTIVE non-contingent persons the employment end date is the start date of the
			// merged job, typically the termination job.
			boolean isContingent = Util.otob(isContingetntWorker);
			if (null != eventStartedDate) {
				if (type == SuccessFactorsAccountAggregator.TYPE.INACTIVE) {
					if(!isContingent){
						mapToReturn.put("Employment End Date", eventStartedDate);						
					}
				}
			}
			if (log.isTraceEnabled())
				log.trace("mapToReturn from parseData(String xmlDataToBeParsed, String[] keyArray) is -----> "+ mapToReturn.toString());
			return mapToReturn;
		} else {			
			// Reached only when nothing was collected, e.g. an element that failed to convert.
			return null;
		}
	}
	
	
	// Adds the currently valid record of the given list to the final map.
	@SuppressWarnings("unchecked")
	public void addValidDataToFinalMap(Map<String, Object> mapToReturn, List<Map<String, Object>> fullList, TYPE type)
			throws Exception {
		// The chosen record is merged as is; getValidData has already removed start_date and
		// end_date from it when it was valid at the server date.
		Map<String, Object> validMap = getValidData(fullList, type);
		if (!Util.isEmpty(validMap) && null != mapToReturn) {
			mapToReturn.putAll(validMap);
		}
	}
	
	// Get the valid job in future, i.e. the one with the earliest startDate
	@SuppressWarnings("unchecked")
	private Map<String, Object> getFirstValidFutureRecord(List<Map<String, Object>> futureEmploymentList) throws Exception{
		// Scans every JobKey entry across the given employments and keeps the job with the
		// earliest jobStartDate; e.g. jobs starting at D+5 then D+3, with D the server date, give
		// the D+3 job.
		String currentStartDate;
		String lastRefDate = null;
		String jobKey;
		Set<String> jobKeys = null;
		Map<String, Object> jobMap = null;
		Map<String, Object> validJobInfoMap = null;
		
		if (!Util.isEmpty(futureEmploymentList)) { // If Employee Record is in
														// future
			for (Map<String, Object> futureEmployment : futureEmploymentList) {
				Set<String> keys = futureEmployment.keySet();
				for (String key : keys) {
					if (key.contains("JobKey")) {
						if (null == jobKeys) {
							jobKeys = new HashSet<String>();
						}
						jobKeys.add(key);
					}
				}
				if (!Util.isEmpty(jobKeys)) {
					for (String jobKeyAttr : jobKeys) {
						jobKey = jobKeyAttr;
						Object jobObject = futureEmployment.get(jobKey);
						if (null != jobObject && jobObject instanceof Map) {
							jobMap = (Map<String, Object>) jobObject;
							Object currentStartDateObject = jobMap.get("jobStartDate");
							currentStartDate = null;
							if (null != currentStartDateObject && currentStartDateObject instanceof String) {
								currentStartDate = (String) currentStartDateObject;
							}
							// The first job examined is always taken because lastRefDate is still
							// empty; later jobs replace it only when strictly earlier.
							boolean isCurrentStartDateLessThanRefDate = isCurrentRefDateLesser(currentStartDate,	lastRefDate, false);
							if (Util.isNullOrEmpty(lastRefDate)) {
								isCurrentStartDateLessThanRefDate = true;
							}
							if (isCurrentStartDateLessThanRefDate) {
								lastRefDate = currentStartDate;
								validJobInfoMap = jobMap;
							}
						}
					}
				}
			}
		}
		
		// Null when the list is empty or holds no job maps; jobKeys grows across employments, and
		// keys absent from the current map are skipped.
		return validJobInfoMap;
	}

	/**
	 * @param nodeList
	 *            from which correct details will be found
	 * @param type
	 *            type for which record to be found
	 * @return Map containing correct record
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getValidData(List<Map<String, Object>> nodeList, TYPE type) throws Exception {
		// For non-FUTURE types returns the first record, in list order, whose start is on or
		// before the server date and whose end is missing or on or after it.
		String startDate;
		String endDate;
		Map<String, Object> validMap = null;
		if (!Util.isEmpty(nodeList)) {
			if(type != SuccessFactorsAccountAggregator.TYPE.FUTURE){
				
				for(Map<String, Object> eachMap : nodeList){
					if(!Util.isEmpty(eachMap)){
						startDate = null;
						endDate = null;
						Object startDateObj = eachMap.get("start_date");
						Object endDateObj = eachMap.get("end_date");
						if(null != startDateObj && startDateObj instanceof String){
							startDate = (String) startDateObj;
						}
						if(null != endDateObj && startDateObj instanceof String){
							endDate = (String) endDateObj;
						}
						// A record without a start date is never chosen, because the comparison
						// returns false for a null current date.
						boolean isStartDateLesserOrEqualToServerDate = isCurrentRefDateLesser(startDate, _serverDateInString, true);
						if(isStartDateLesserOrEqualToServerDate){
							boolean isEndDateGreaterThanOrEqualToServerDate = isCurrentRefDateGreater(endDate, _serverDateInString, true);
							// A missing end date counts as open-ended.
							if(Util.isNullOrEmpty(endDate)){
								isEndDateGreaterThanOrEqualToServerDate = true;
							}
							if(isEndDateGreaterThanOrEqualToServerDate){
								// Dates are stripped so they do not overwrite other date keys when
								// the record is merged into the person map.
								eachMap.remove("start_date");
								eachMap.remove("end_date");
								validMap = eachMap; 
								return validMap; 
							}							
						}						
					}
				}				
			} else {
				// FUTURE persons fall back to the earliest future record when none is valid today.
				validMap = getFutureValidData(nodeList);
			}
		}
		return validMap;
	}

	/**
	 * This method will return valid job info from list of map for future type.
	 * 
	 * @param nodeList
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getFutureValidData(List<Map<String, Object>> nodeList) throws Exception {
		// Returns the first record valid at the server date; failing that, the record with the
		// earliest start on or after it, e.g. starts D+9 and D+4 give the D+4 record.
		String startDateFuture;
		String endDateFuture;
		Map<String, Object> validMap = null;
		if (!Util.isEmpty(nodeList)) {
			boolean ifFutureValidNode = false;
			// Single slot holding the best future candidate seen so far.
			String key = "1";
			Map<String, Object> validFutureNodeMap = new HashMap<String, Object>();
			for (Map<String, Object> eachMap : nodeList) {
				if (!Util.isEmpty(eachMap)) {
					Object startDateFutureObj = eachMap.get("start_date");
					Object endDateFutureObj = eachMap.get("end_date");
					endDateFuture = null;
					startDateFuture = null;
					if (null != endDateFutureObj
							&& endDateFutureObj instanceof String) {
						endDateFuture = (String) endDateFutureObj;
					}
					if (null != startDateFutureObj
							&& startDateFutureObj instanceof String) {
						startDateFuture = (String) startDateFutureObj;
					}

					// Header Part for Future
					boolean isEndDateGreaterThanOrEqualToServerDate = isCurrentRefDateGreater(
							endDateFuture, _serverDateInString, true);
					boolean isStartDateLesserOrEqualToServerDate = isCurrentRefDateLesser(
							startDateFuture, _serverDateInString, true);
					// A null end counts as open and a null start as not yet started, so a record
					// with no start is never valid today.
					if (isEndDateGreaterThanOrEqualToServerDate
							&& isStartDateLesserOrEqualToServerDate) {
						eachMap.remove("start_date");
						eachMap.remove("end_date");
						validMap = eachMap;
						ifFutureValidNode = true;
						break;
					} else {
						// A record with no start date passes this check and can become the future
						// candidate.
						boolean isStartDateGreaterOrEqualToServerDate = isCurrentRefDateGreater(
								startDateFuture, _serverDateInString, true);
						if (isStartDateGreaterOrEqualToServerDate) {
							if (Util.isEmpty(validFutureNodeMap)) {
								validFutureNodeMap.put(key, eachMap);
							} else {
								Map<String, Object> map = (Map<String, Object>) validFutureNodeMap.get(key);
								Object startDateMapObj = map.get("start_date");
								String startDateMap = null;
								if (null != startDateMapObj
										&& startDateMapObj instanceof String) {
									startDateMap = (String) startDateMapObj;
								}
								// Uses less-or-equal, so on equal starts the later record in the
								// list replaces the earlier one.
								boolean isCurrentStartDateLePreviousNodeStartDate = isCurrentRefDateLesser(
										startDateFuture, startDateMap, true);
								if (isCurrentStartDateLePreviousNodeStartDate) {
									validFutureNodeMap.put(key, eachMap);
								}
							}
						}

					}
				}
			}
			if (!ifFutureValidNode) {
				// The fallback record keeps its start_date and end_date keys, unlike a record
				// valid today.
				validMap = (Map<String, Object>) validFutureNodeMap.get(key);
			}
		}
		return validMap;
	}

			
	/**
	 * Removes, in place, every employment whose "Event Started Date" is strictly after the server
	 * date and returns them, or null when none; employments without that date stay.
	 */
	private List<Map<String, Object>> getActiveEmployments(
            List<Map<String, Object>> emplInfoList) throws Exception{
		String empStartDate;
		List<Map<String, Object>> listToRemove = null;		
		if(!Util.isEmpty(emplInfoList)) {
			for(Map<String, Object> eachEmpInfo : emplInfoList){
				Object empStartDateObj = eachEmpInfo.get("Event Started Date");				
				if (null != empStartDateObj) {
					empStartDate = (String) empStartDateObj;
					// Strictly after: an employment starting on the server date itself stays in
					// the list.
					boolean isEmpInFuture = isCurrentRefDateGreater(empStartDate,_serverDateInString, false);					
					if (isEmpInFuture) {
						if(null == listToRemove){
							listToRemove = new ArrayList<Map<String,Object>>();
						}
						listToRemove.add(eachEmpInfo);						
					}
				}				
			}			
		}
		// Removing employments whose empStartDate>serverDate
		if (!Util.isEmpty(listToRemove)) {
			// removeAll compares by map equality, so employments with identical content are
			// removed together.
			emplInfoList.removeAll(listToRemove);
		}
		return listToRemove;
    }

	/**
	 * Turns each JobKey job of the event maps into one JSON object and wraps them as {"Actions": [
	 * ... ]}; returns null when no job produced text.
	 */
	@SuppressWarnings("unchecked")
	private String formatDataInJson(List<Map<String, Object>> finalEventList) {
		List<String> jsonDataList = null;
		String finalJsonData = null;
		Set<String> keySet;
		String jsonString;
		String jobKey;
		Map<String, Object> jobMap  = null;
		if(!Util.isEmpty(finalEventList)){
			for(Map<String, Object> eachEmploymentMap : finalEventList){
				keySet = eachEmploymentMap.keySet();
				if(!Util.isEmpty(keySet)){
					for(String key : keySet){
						if(key.contains("JobKey")){
							jobKey = key;
							Object jobObject = eachEmploymentMap.get(jobKey);
							if(null != jobObject && jobObject instanceof Map){
								jobMap = (Map<String, Object>) jobObject;
								jsonString = getJsonString(jobMap);
								if(Util.isNotNullOrEmpty(jsonString)){
									if(null == jsonDataList){
										jsonDataList = new ArrayList<String>();
									}
									// Drops exact duplicate strings, e.g. a job reached both as a
									// future job and as a termination.
									if(!jsonDataList.contains(jsonString)){
										jsonDataList.add(jsonString);										
									}													
								}
							}
						}
					}
				}				
			}
		}
		if(!Util.isEmpty(jsonDataList)){
			for(String jsonData : jsonDataList){
				if(Util.isNullOrEmpty(finalJsonData)){
					finalJsonData = jsonData;
				}else {
					finalJsonData = finalJsonData + "," + jsonData;
				}
			}
			if(Util.isNotNullOrEmpty(finalJsonData)){
				// Entries were joined with "," in list order before this wrapper is added.
				finalJsonData = "{\"Actions\": [" + finalJsonData + "]}";	
			}			
		}		
		return finalJsonData;
	}

	/**
	 * Builds one action object with ActionType, ActionReason, ActionStartDate and ActionEndDate; a
	 * missing value becomes an empty string, and values are inserted as they are.
	 */
	private String getJsonString(Map<String, Object> jobMap) {
		String jsonFormattedString = null;
		Object actionEventReasonObj = null;
		String actionEventReason = null;
		if (!Util.isEmpty(jobMap)) {
			Object actionTypeObject = jobMap.get("JobEvent");
			Object actionStartDateObject = jobMap.get("jobStartDate");
			Object actionEndDateObject = jobMap.get("jobEndDate");
			actionEventReasonObj = jobMap.get("JobEventReason");
			String actionType;
			// Values are cast to String, so each of these four keys must hold a String when
			// present.
			if (null == actionTypeObject) {
				actionType = "";
			} else {
				actionType = (String) actionTypeObject;
			}
			String actionStartDate;
			if (null == actionStartDateObject) {
				actionStartDate = "";
			} else {
				actionStartDate = (String) actionStartDateObject;
			}
			String actionEndDate;
			if (null == actionEndDateObject) {
				actionEndDate = "";
			} else {
				actionEndDate = (String) actionEndDateObject;
			}
			if (null == actionEventReasonObj) {
				actionEventReason = "";
			} else {
				actionEventReason = (String) actionEventReasonObj;
			}

			jsonFormattedString = "{\"ActionType\" : \"" + actionType + "\",";
			jsonFormattedString = jsonFormattedString + "\""
			    + "ActionReason" + "\" : " + "\"" + actionEventReason
			    + "\"" + ",";
			jsonFormattedString = jsonFormattedString + "\""
					+ "ActionStartDate" + "\" : " + "\"" + actionStartDate
					+ "\"" + ",";
			jsonFormattedString = jsonFormattedString + "\"" + "ActionEndDate"
					+ "\" : " + "\"" + actionEndDate + "\"}";
		}
		return jsonFormattedString;
	}
	
	// method will return all future for this person
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getAllFutureEmpInfo(List<Map<String, Object>> emplInfoList) throws Exception {
		// Returns the employment maps that still hold at least one future job after pruning, or
		// null when none do; the maps are the same objects the caller holds.
		List<Map<String, Object>> futureEmpInfoList = null;
		Map<String, Object> futureEmpMap = null;
		if (!Util.isEmpty(emplInfoList)) {
			for (Map<String, Object> eachEmpInfoMap : emplInfoList) {									
				futureEmpMap = getFutureJobInfo(eachEmpInfoMap);
				if(!Util.isEmpty(futureEmpMap)){
					if (null == futureEmpInfoList) {
						futureEmpInfoList = new ArrayList<Map<String, Object>>();
					}
					futureEmpInfoList.add(futureEmpMap);
				}
				
				
			}
		}
		return futureEmpInfoList;
	}

	// Method will cleanup the employment information and returns employment
	// information for future
	@SuppressWarnings("unchecked")
	private Map<String, Object> getFutureJobInfo(Map<String, Object> eachEmpInfoMap) throws Exception {
		// Deletes from eachEmpInfoMap every JobKey whose job does not start strictly after the
		// server date, including jobs with no start date.
		Set<String> jobKeys = null;
		String jobKey;
		Map<String, Object> finalEmpInfoWithFutureJob = null;
		Set<String> keys = eachEmpInfoMap.keySet();
		for (String key : keys) {
			if (key.contains("JobKey")) {
				if (null == jobKeys) {
					jobKeys = new HashSet<String>();
				}
				jobKeys.add(key);
			}
		}
		if (!Util.isEmpty(jobKeys)) {
			for (String jobKeyVal : jobKeys) {

				jobKey = jobKeyVal;
				Object jobObject = eachEmpInfoMap.get(jobKey);

				if (null != jobObject) {
					Map<String, Object> eachJobMap = (Map<String, Object>) jobObject;
					// A job starting on the server date counts as not in the future and is
					// removed.
					boolean isJobInFuture = checkIfJobInFuture(eachJobMap);
					if (!isJobInFuture) {

						eachEmpInfoMap.remove(jobKey);
					}
				}
				// If job data is present then we are retaining it.
				// Hence we can say that concerned user has future job info.
			}

			// The map is returned only if a JobKey survived; otherwise null is returned but the
			// jobs remain deleted.
			for (String jobKeyValue : jobKeys) {
				jobKey = jobKeyValue;
				Object jobObject = eachEmpInfoMap.get(jobKey);
				if (null != jobObject) {
					finalEmpInfoWithFutureJob = eachEmpInfoMap;
					break;
				}
			}
		}
		return finalEmpInfoWithFutureJob;
	}

	/**
	 * True only for a jobStartDate strictly after the server date; a missing start date gives
	 * false.
	 */
	private boolean checkIfJobInFuture(Map<String, Object> eachJobMap) throws Exception {
		String jobStartDate;
		boolean jobInFuture = false;
		Object jobStartDateObject = eachJobMap.get("jobStartDate");
		// The value is cast to String, so a non-String start date fails here.
		if (null != jobStartDateObject) {
			jobStartDate = (String) jobStartDateObject;
			jobInFuture = isCurrentRefDateGreater(jobStartDate, _serverDateInString, false);
		}

		return jobInFuture;
	}

	
	/**
	 * Picks the job valid at the server date from one employment and gathers the keys of future
	 * jobs into "TerminationInfo"; returns null when there is neither.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseJobInfo(Map<String, Object> finalEmpInfoMap, TYPE type) throws Exception {
		StringBuffer terminationJobKeys = new StringBuffer();
		final String ACTIVE = "Active";

		String currentStartDate;
		String currentEndDate;
		String jobKey;
		Set<String> jobKeys = null;
		Map<String, Object> jobMap = null;
		boolean getNextjobInfo = true;
		Map<String, Object> validJobInfoMap = null;

		if (!Util.isEmpty(finalEmpInfoMap)) {
			// Keys come from a HashSet, so jobs are visited in no fixed order and when several
			// qualify the last one visited wins.
			Set<String> keys = finalEmpInfoMap.keySet();
			for (String key : keys) {
				if (key.contains("JobKey")) {
					if (null == jobKeys) {
						jobKeys = new HashSet<String>();
					}
					jobKeys.add(key);
				}
			}
			if (!Util.isEmpty(jobKeys)) {
				String prevStartDate = null;
				boolean jobInfoFilled = false;
				for (String jobKeyVal : jobKeys) {
					getNextjobInfo = true;
					jobKey = jobKeyVal;
					Object jobObject = finalEmpInfoMap.get(jobKey);
					if (null != jobObject && jobObject instanceof Map<?, ?>) {
						jobMap = (Map<String, Object>) jobObject;
						Object statusObject = jobMap.get("EmployeeStatus");
						String status;
						if (null != statusObject) {
							status = (String) statusObject;
							if (type == SuccessFactorsAccountAggregator.TYPE.ACTIVE) {
								// Compared with the stored status, which is the looked-up name
								// unless provisioning keeps the raw code.
								if (!status.equals(ACTIVE)) {
									// In this case job must be terminated or
									// future job
									Object currentStartDateObject = jobMap.get("jobStartDate");
									currentStartDate = (String) currentStartDateObject;
									// A null start also counts as future here, since the
									// comparison returns true for a null current date; non-future
									// non-active jobs fall through to the generic check below.
									boolean futureTermination = isCurrentRefDateGreater(currentStartDate,_serverDateInString, false);
									if (futureTermination) {
										terminationJobKeys.append(jobKey).append(",");
										getNextjobInfo = false;
									}
								} else {
									// active data: a future record is kept as an action,
									// otherwise the record valid today is taken.
									Object activeStartDateObject = jobMap.get("jobStartDate");
									String activeStartDate = null;
									if (null != activeStartDateObject) {
										activeStartDate = (String) activeStartDateObject;
									}
									Object activeEndDateObject = jobMap.get("jobEndDate");
									String activeEndDate = null;
									if (null != activeEndDateObject) {
										activeEndDate = (String) activeEndDateObject;
									}

									// With D the server date, an Active job starting on or before
									// D and not ended before D is chosen; e.g. start D-30 with no
									// end qualifies.
									boolean isActiveData = isCurrentRefDateLesser(activeStartDate, _serverDateInString,	true);
									boolean isFutureRecord = isCurrentRefDateGreater(activeStartDate, _serverDateInString, false);
									if (isFutureRecord) {
										terminationJobKeys.append(jobKey).append(",");
										getNextjobInfo = false;
									}
									// if startDate of active is less than or
									// equal to server date record, check if end
									// date achieved.
									if (!isActiveData) {
										// Skips jobs not yet started, including future ones
										// already recorded as actions above.
										continue;
									}
									// An end date before the server date rejects the job; a
									// missing end date keeps it.
									boolean isEndDateAchieved = isCurrentRefDateLesser(activeEndDate, _serverDateInString, false);
									if (isEndDateAchieved) {
										continue;
									}
									// this is the valid record
									validJobInfoMap = jobMap;
									getNextjobInfo = false;

								}
							}
							// INACTIVE persons use the same dates for any status, with no check
							// against "Active".
							if (type == SuccessFactorsAccountAggregator.TYPE.INACTIVE) {
								Object inActiveStartDateObject = jobMap.get("jobStartDate");
								String inActiveStartDate = null;
								if (null != inActiveStartDateObject) {
									inActiveStartDate = (String) inActiveStartDateObject;
								}
								Object inActiveEndDateObject = jobMap.get("jobEndDate");
								String inActiveEndDate = null;
								if (null != inActiveEndDateObject) {
									inActiveEndDate = (String) inActiveEndDateObject;
								}
								boolean isStartDateGreaterThanserverDate = isCurrentRefDateGreater(inActiveStartDate, _serverDateInString, false);
								if (isStartDateGreaterThanserverDate) {
									terminationJobKeys.append(jobKey).append(",");
									getNextjobInfo = false;
								}
								if (!isStartDateGreaterThanserverDate) {
									// A job whose end already passed keeps getNextjobInfo true and
									// is re-examined by the generic check below.
									boolean isEndDateAchieved = isCurrentRefDateLesser(inActiveEndDate, _serverDateInString, false);
									if (!isEndDateAchieved) {
										// this is the valid record
										validJobInfoMap = jobMap;
										getNextjobInfo = false;
									}
								}

							}
						}

						// Reached for FUTURE persons, for jobs without a status, and for jobs the
						// branches above did not settle.
						if (getNextjobInfo) {

							Object currentStartDateObject = jobMap.get("jobStartDate");
							Object currentEndDateObject = jobMap.get("jobEndDate");
							currentStartDate = (String) currentStartDateObject;
							currentEndDate = null;
							if (null != currentEndDateObject && currentEndDateObject instanceof String) {
								currentEndDate = (String) currentEndDateObject;
							}

							// valid job nature
							// found first data starting from less than current
							// date.
							boolean currentStartDateIsLessOrEqualToServerDate = isCurrentRefDateLesser(currentStartDate, _serverDateInString, true);
							boolean currentEndDateIsGreaterToServer = isCurrentRefDateGreater(currentEndDate, _serverDateInString, true);
							// Future termination
							if (!currentStartDateIsLessOrEqualToServerDate) {
								// Jobs starting after the server date become actions;
								// prevStartDate tracks the earliest of them.
								terminationJobKeys.append(jobKey).append(",");
								getNextjobInfo = false;
								boolean currentStartDateIsLessThanPrevDate = isCurrentRefDateLesser(currentStartDate,prevStartDate, false);
								if (prevStartDate == null) {
									currentStartDateIsLessThanPrevDate = true;
								}
								if (currentStartDateIsLessThanPrevDate) {
									prevStartDate = currentStartDate;
								}
								// FUTURE persons take the earliest future job unless a job valid
								// today was already found.
								if (type == SuccessFactorsAccountAggregator.TYPE.FUTURE && currentStartDateIsLessThanPrevDate && !jobInfoFilled) {
									// only future info is required
									validJobInfoMap = jobMap;
								}
							} else if (currentStartDateIsLessOrEqualToServerDate && currentEndDateIsGreaterToServer) {
								// A job valid today overrides any future job chosen earlier and
								// blocks later future choices through jobInfoFilled.
								jobInfoFilled = true;
								validJobInfoMap = jobMap;
							}
						}
					}
				}
			}
		}
		if (terminationJobKeys.length() > 0) {
			// Drops the trailing comma left by the appends.
			terminationJobKeys.setLength(terminationJobKeys.length() - 1);
			if (null == validJobInfoMap) {
				validJobInfoMap = new HashMap<String, Object>();
			}
			// May create a map holding only this key; once parseData removes it, the map is empty
			// and counts as no job.
			validJobInfoMap.put("TerminationInfo",
					terminationJobKeys.toString());
		}

		return validJobInfoMap;
	}
	
	/**
	 * Per-call state: parseEmpInfoList replaces it on each call and parseData reads it afterwards,
	 * so the two must run in that order on one person at a time.
	 */
	private List<String> sfObjUserIdList;

	/**
	 * @param empInfoList
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> parseEmpInfoList(List<Map<String, Object>> empInfoList, TYPE type) throws Exception{
		// Picks one employment with job data: for ACTIVE the latest start among user ids in the
		// aggregator's active list, for INACTIVE the latest start, for FUTURE the earliest start.
		String currentStartDate;
		String lastStartDate = null;
		Map<String, Object> validEmpInfomap = null;
		int validEmploymentCount = 0;
		int concurrentCount = 0;
		// Replaced on every call, so only the ids from this call remain.
		sfObjUserIdList = new ArrayList<String>();

		if (!Util.isEmpty(empInfoList)) {
			for (Map<String, Object> eachEmpInfoMap : empInfoList) {
				String userId = null;
				if (eachEmpInfoMap.get("Userid") != null)
					userId = eachEmpInfoMap.get("Userid").toString();
				// Collects every employment's user id, null included, whether or not it has job
				// data.
				sfObjUserIdList.add(userId);
				// Employments with no JobKey entry are neither counted nor selectable.
				boolean isJobKeyPresent = isJobDataAvailable(eachEmpInfoMap);
				if (isJobKeyPresent) { // if valid job data is present only
					// then parse employment data
					validEmploymentCount++;						
						Object currentStartDateObject = eachEmpInfoMap
								.get("Event Started Date");
						if (null != currentStartDateObject) {
							currentStartDate = (String) currentStartDateObject;
							// The first dated employment always passes because lastStartDate is
							// still null, and equal dates let a later employment replace an
							// earlier one.
							boolean currentIsGreater = isCurrentRefDateGreater(
									currentStartDate, lastStartDate, true);
							if (currentIsGreater && type == SuccessFactorsAccountAggregator.TYPE.ACTIVE) {
								// An ACTIVE employment whose user id is not in the active list is
								// never chosen and does not move lastStartDate.
								if (null != userId && accountAggregator.getActiveUserListCopy().contains(userId)) {
									lastStartDate = currentStartDate;
									validEmpInfomap = eachEmpInfoMap;
								}
							} else if (currentIsGreater && type == SuccessFactorsAccountAggregator.TYPE.INACTIVE) {
								lastStartDate = currentStartDate;
								validEmpInfomap = eachEmpInfoMap;
							} else if (type == SuccessFactorsAccountAggregator.TYPE.FUTURE) {
								// FUTURE keeps the earliest start; equal dates again let the later
								// employment replace the earlier one.
								boolean currentIsLesser = isCurrentRefDateLesser(currentStartDate, lastStartDate, true);
								if (lastStartDate == null) {
									currentIsLesser = true;
								}
								if (currentIsLesser) {
									lastStartDate = currentStartDate;
									validEmpInfomap = eachEmpInfoMap;
								}
							}
						}
					
				}
			}
		}
		// Checks if user is concurrent and activeUser count for concurrent user is more than 1 
		for (String str : sfObjUserIdList) {
			// Counts user ids found in the meter's active user list, only when more than one
			// employment has job data.
			if ((_statisticMeter.getActiveUserList() != null) && (validEmploymentCount>1) && (_statisticMeter.getActiveUserList().contains(str))) {
				concurrentCount++;
			}
		}
		if (!Util.isEmpty(validEmpInfomap)) {
			// E.g. three employments with jobs, two of whose user ids are active, give
			// isMultipleEmployment true and activeEmploymentCount 3; otherwise the count is 1.
			if (validEmploymentCount > 1 && concurrentCount>1) {
				validEmpInfomap.put("isMultipleEmployment", Boolean.TRUE);
				validEmpInfomap.put("activeEmploymentCount", validEmploymentCount);
			} else {
				validEmpInfomap.put("isMultipleEmployment", Boolean.FALSE);
				validEmpInfomap.put("activeEmploymentCount", 1);
			}

		}
		return validEmpInfomap;
	}



	/**
	 * True when any key contains "JobKey" as a substring.
	 */
	private boolean isJobDataAvailable(Map<String, Object> eachEmpInfoMap) {
		boolean isJobAvailable = false;
		if (!Util.isEmpty(eachEmpInfoMap)) {
			Set<String> keys = eachEmpInfoMap.keySet();
			for (String key : keys) {
				if (key.contains("JobKey")) {
					isJobAvailable = true;
					break;
				}
			}
		}
		return isJobAvailable;
	}

	/**
	 * Returns false when either date is null; otherwise true if the first is before the second, or
	 * equal when compareEqualWithReferenceDate is set.
	 */
	private boolean isCurrentRefDateLesser(String currentRefDate,
			String referenceDate, boolean compareEqualWithReferenceDate)
			throws Exception {
		boolean isLesser = false;
		if (null == currentRefDate && null == referenceDate) { // both null not
			// a valid
			// condition
			isLesser = false;
		} else if (null == referenceDate) { // ref date is null then
			// current is valid than ref always
			isLesser = false;
		} else if (null == currentRefDate) { // get the ref date which is valid
			// as current is invalid
			isLesser = false;
		} else { // compare 2 valid dates
			// A new formatter per call; text after the date part is ignored, while text that does
			// not begin with a date throws ParseException.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date currDate = formatter.parse(currentRefDate);
			Date refDate = formatter.parse(referenceDate);
			if (currDate.before(refDate)) {
				isLesser = true;
			} else if (compareEqualWithReferenceDate && currDate.equals(refDate)) {
				isLesser = true;
			}
		}
		return isLesser;
	}

	/**
	 * Unlike isCurrentRefDateLesser, a single null date gives true: a null last date lets the
	 * first candidate win and a null end date counts as open-ended.
	 */
	private boolean isCurrentRefDateGreater(String currentRefDate,
			String lastRefDate, boolean compareEqalWithLastStartDate)
			throws Exception {
		boolean isGreater = false;
		if (null == currentRefDate && null == lastRefDate) { // both null not
			// a valid
			// condition
			isGreater = false;
		} else if (null == lastRefDate) { // last date is null current is valid
			// hence return again is always valid than
			// null
			isGreater = true;
		} else if (null == currentRefDate) { // current is invalid return again
			// which must be valid
			isGreater = true;
		} else {
			// Strictly after, or equal too when compareEqalWithLastStartDate is set.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date currDate = formatter.parse(currentRefDate);
			Date lastDate = formatter.parse(lastRefDate);
			if (currDate.after(lastDate)) {
				isGreater = true;
			} else if (compareEqalWithLastStartDate && currDate.equals(lastDate)) {
				isGreater = true;
			}
		}
		return isGreater;
	}
	
	/**
	 * Returns the employment fields plus each job_information child stored as its own map under
	 * "JobKey" and an index.
	 */
	private Map<String, Object> getAllEmploymentInfo(Node node, String personIdExternal, TYPE type) throws ConnectorException{
		Map<String, Object> empInfoMap = new HashMap<String, Object>();
		Map<String, Object> jobMap = null;
		List<Map<String, Object>> jobList = null;
		Node innerNode;
		int jobCount = 0;
		parseEmploymentInformationNodeDetails(empInfoMap, node);

		if (!Util.isEmpty(empInfoMap) && node.hasChildNodes()) {
			int nodeLength = node.getChildNodes().getLength();

			for (int nodeIndex = 0; nodeIndex < nodeLength; nodeIndex++) {
				innerNode = node.getChildNodes().item(nodeIndex);
				if (innerNode.getNodeName().equals("job_information")) {
					jobMap = new HashMap<String, Object>();
					parseJobInformationNodeDetails(jobMap, innerNode);
					if (!Util.isEmpty(jobMap)) {
						if (jobList == null) {
							jobList = new ArrayList<Map<String, Object>>();
						}
						jobList.add(jobMap);
						// The index counts every job_information node, so a job that yields an
						// empty map leaves a gap, e.g. JobKey0 and JobKey2.
						empInfoMap.put("JobKey" + jobCount, jobMap);
					}
					// Incremented outside the emptiness check, which is what creates those gaps.
					jobCount++;
				}
			}
		}
		return empInfoMap;
	}
	
	/**
	 * Parses employment information and its job information into the given map.
	 * 
	 * @param isValidatedEmpInfo
	 * @param foundValidJobNode
	 * @param mapToReturn
	 * @param node
	 * @param getPartialData
	 * @throws ConnectorException
	 */
	public void getActiveJobInfo(boolean isValidatedEmpInfo,	boolean foundValidJobNode, Map<String, Object> mapToReturn,	Node node,	 boolean getPartialData) throws ConnectorException {
		// The two flag parameters do not affect what this method writes.
		isValidatedEmpInfo = foundValidJobNode;
		int nodeLength;
		Node innerNode;
		
		// Employment and job fields go into the same map, so job values overwrite employment
		// values with equal keys.
		parseEmploymentInformationNodeDetails(mapToReturn, node);
		if (node.hasChildNodes()) {
			nodeLength = node.getChildNodes().getLength();
			String empInforString = node.getTextContent();
			if(log.isDebugEnabled()){
				log.debug("Emp info string is " + empInforString);
			}
			for (int jobInfoNodeIndex = 0; jobInfoNodeIndex < nodeLength; jobInfoNodeIndex++) {
				innerNode = node.getChildNodes().item(jobInfoNodeIndex);
				if (innerNode.getNodeName().equals("job_information")) {
					// With getPartialData true, each further job_information overwrites the
					// previous job's fields, so the last job's values remain.
					parseJobInformationNodeDetails(mapToReturn, innerNode);
					if (!Util.isEmpty(mapToReturn)) {
						setTerminationStartDate(mapToReturn);
					}
					// With getPartialData false only the first job_information child is merged.
					if (!getPartialData) {
						break;
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Returning Map from getActiveJobInfo with following data "
					+ mapToReturn);
		}
	}

	/**
	 * For status "Terminated", adds TerminationDate as jobStartDate minus one day, e.g. a job
	 * starting on the first of a month gives the last day of the month before.
	 */
	private void setTerminationStartDate(Map<String, Object> userDetailMap) {
		Object empStatObj = userDetailMap.get("EmployeeStatus");
		if (null != empStatObj) {
			String empStat = (String) empStatObj;
			if (empStat.equals("Terminated")) {
				Object termStartDateObj = userDetailMap.get("jobStartDate");
				if (null != termStartDateObj) {
					String finalTerminationDate;
					try {
						String termStartDate = (String) termStartDateObj;
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date terminationDate;
						terminationDate = formatter.parse(termStartDate);
						// Uses Joda-Time, so month and year boundaries are handled by the calendar
						// rather than by string arithmetic.
						Date actualTeminationDate = new DateTime(terminationDate).minusDays(1).toDate();
						finalTerminationDate =formatter.format(actualTeminationDate);
						// Writes back the same start date string; a parse failure is only logged
						// and leaves the map without TerminationDate.
						userDetailMap.put("jobStartDate", termStartDate);
						userDetailMap.put("TerminationDate", finalTerminationDate);
					} catch (Exception e) {
						if (log.isErrorEnabled())
							log.error("Got exception while date conversion "+ e.getMessage());
					}

				}
			}
		}

	}
	
	/**
	 * Method to populate data in map and keys be the the label of xml and value be the data corresponding to label
	 * @param mapToReturn
	 * @param node
	 * @param displayName
	 * @param internalName
	 */
	private void populateInternalDataMap(Map<String, Object> mapToReturn, Node node, String displayName, String internalName){
		// Stores the text of the last direct child named internalName under displayName; missing
		// or empty values leave the map unchanged.
		String internalAttributeEmplInfoNode = null;
		internalAttributeEmplInfoNode = parseInternalData(node, internalName);
		if(Util.isNotNullOrEmpty(internalAttributeEmplInfoNode)){
			// Case-insensitive, so "Userid" in any letter case also records the id in
			// _parsedUserIds.
			if(displayName.equalsIgnoreCase("Userid")){
				_parsedUserIds.add(internalAttributeEmplInfoNode);
				
			}
			mapToReturn.put(displayName, internalAttributeEmplInfoNode);
		}
	}
	
	/**
	 * Method to populate data in map where the internal name data has a corresponding meaning like data of employeeClass/employeeStatus
	 * @param mapToReturn
	 * @param node
	 * @param parentTagName
	 * @param displayName
	 * @param internalName
	 * @throws ConnectorException
	 */
	private void populateInternalDataMap(Map<String, Object> mapToReturn, Node node, CodeNameEnum parentTagName,  String displayName, String internalName) throws ConnectorException{
		// The raw code from the XML; empty or missing codes store nothing.
		String key = parseInternalData(node, internalName);
		if (Util.isNotNullOrEmpty(key)) {
			if(parentTagName.equals(CodeNameEnum.EMPLOYEE_STATUS) && key.equals(MULTIVALUE_ATTR_CODE_MAP.get(JOB_INFORMATION_EMPLSTATUS_TERMINATED))){
				isTerminated = true;
			}
			// Outside provisioning the code is replaced by the aggregator's name for it, and when
			// the lookup returns nothing the key is not stored at all.
			if (!_isProvisionOperation) {
				String codeValue = accountAggregator.getCodeValue(parentTagName, key);
				if (Util.isNotNullOrEmpty(codeValue)) {
					mapToReturn.put(displayName,accountAggregator.getCodeValue(parentTagName, key));
				}
			} else { // controlled flow for Provison operation
				// Provisioning stores the raw code unchanged.
				mapToReturn.put(displayName, key);
			}
		}
	}
	
	

	
	
	

	/**
	 * This method will parse node and retrieve data when details is provided in
	 * internal format
	 * 
	 * @param node
	 * @param key
	 * @return value corresponding to key
	 */
	private String parseInternalData(Node node, String key) {
		// Looks only at direct children, and the last child with the matching name wins; returns
		// null when none matches.
		NodeList childNode = node.getChildNodes();
		String value = null;
		int childNodeCount = childNode.getLength();
		for (int j = 0; j < childNodeCount; j++) {
			Node innerNode = childNode.item(j);
			// getTextContent returns the text of all descendants, so a child with nested elements
			// yields their text joined together.
			if (innerNode.getNodeName().equals(key)) {
				value = innerNode.getTextContent();
			}
		}
		if (childNodeCount == 0) { // this should not ever occur
			if (log.isWarnEnabled())
				log.warn("There are no child records for the node "
						+ node.getNodeName());
		}
		return value;
	}// parseInternalData
}// SuccessFactorsSoapXmlParser
