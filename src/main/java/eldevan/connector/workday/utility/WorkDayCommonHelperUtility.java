package eldevan.connector.workday.utility;

import connector.common.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Schema;

import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import workday.com.Transaction_Log_TypeObjectIDType;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;

/**
 * This utility class contains helper methods used in processing of worker objects
 * and also used in prepering request response objects.
 */
public class WorkDayCommonHelperUtility {

	private static Log _log = LogFactory.getLog(WorkDayCommonHelperUtility.class);
	/**
	 * This method is used to process the account map in place before it is returned.
	 * This method is used in aggregation methods.
	 * 
	 * @param workerMap set of key value pair of the worker object
	 * @param config application configuration
	 * @param isReadOperation true when called for a single account read
	 * @throws ConnectorException if any error occurs.
	 */
	public static void processWorkerObject(Map<String, Object> workerMap, ConnectorConfig config,
			boolean isReadOperation) throws ConnectorException {
		Schema workDaySchema = config.getSchema("account");
		List<String> attributes = workDaySchema.getAttributeNames();
		formatDate(workerMap, "HIREDATE", attributes);
		formatDate(workerMap, "TERMINATION_DATE", attributes);
		formatDate(workerMap, "LAST_DAY_OF_WORK", attributes);
		formatDate(workerMap, "CONTRACT_END_DATE", attributes);
		formatDate(workerMap, "FUTURE_DATE", attributes);
		formatLatestWorkerRecordField(workerMap);
		boolean isActive = Util.otob(workerMap.get("IS_ACTIVE"));
		boolean isRetired = Util.otob(workerMap.get("IS_RETIRED"));
		boolean isTerminated = Util.otob(workerMap.get("IS_TERMINATED"));
		boolean isOnLeave = Util.otob(workerMap.get("ON_LEAVE"));
		// Records marked incomplete get no disabled flag derived from IS_ACTIVE here, because a
		// partial record may not carry IS_ACTIVE at all.
		if (!workerMap.containsKey("incomplete")) {
			workerMap.put("*disabled*", new Boolean(!isActive));
		}
		// Precedence is on leave, then retired, then terminated, then active. If none of these
		// flags is true, WORKER_STATUS keeps whatever value it already had. IS_RETIRED and
		// IS_TERMINATED are removed only when WORKER_STATUS is in the schema, and ON_LEAVE is
		// never removed here.
		if (attributes.contains("WORKER_STATUS")) {
			if (isOnLeave)
				workerMap.put("WORKER_STATUS", "ON_LEAVE");
			else if (isRetired)
				workerMap.put("WORKER_STATUS", "RETIRED");
			else if (isTerminated && !isRetired)
				workerMap.put("WORKER_STATUS", "TERMINATED");
			else if (isActive)
				workerMap.put("WORKER_STATUS", "ACTIVE");
			workerMap.remove("IS_RETIRED");
			workerMap.remove("IS_TERMINATED");
		}
		// IS_ACTIVE is removed on every path, so it must stay after the flag is read above.
		workerMap.remove("IS_ACTIVE");
		// The descriptor is folded into the number as "number(label)" with no space, and its key
		// is then removed so it is not returned as a separate attribute.
		if (attributes.contains("PHONE_HOME")) {
			String phoneNumber = getFormattedPhoneNumber(workerMap, "PHONE_HOME",
					"PHONE_HOME_DESCRIPTOR", config);
			workerMap.put("PHONE_HOME", phoneNumber);
			workerMap.remove("PHONE_HOME_DESCRIPTOR");
		}
		if (attributes.contains("PHONE_WORK")) {
			String phoneNumber = getFormattedPhoneNumber(workerMap, "PHONE_WORK",
					"PHONE_WORK_DESCRIPTOR", config);
			workerMap.put("PHONE_WORK", phoneNumber);
			workerMap.remove("PHONE_WORK_DESCRIPTOR");
		}
		// Multi-valued additional phones are skipped here. They arrive as "###" joined lists and
		// are expanded by formatAdditionalMultiValuedAttributes.
		if ((attributes.contains("ADDITIONAL_PHONE_HOME"))
				&& (!isMultiValueAttribute("ADDITIONAL_PHONE_HOME", workDaySchema))) {
			String phoneNumber = getFormattedPhoneNumber(workerMap, "ADDITIONAL_PHONE_HOME",
					"ADDITIONAL_PHONE_HOME_DESCRIPTOR", config);
			workerMap.put("ADDITIONAL_PHONE_HOME", phoneNumber);
			workerMap.remove("ADDITIONAL_PHONE_HOME_DESCRIPTOR");
		}
		if ((attributes.contains("ADDITIONAL_PHONE_WORK"))
				&& (!isMultiValueAttribute("ADDITIONAL_PHONE_WORK", workDaySchema))) {
			String phoneNumber = getFormattedPhoneNumber(workerMap, "ADDITIONAL_PHONE_WORK",
					"ADDITIONAL_PHONE_WORK_DESCRIPTOR", config);
			workerMap.put("ADDITIONAL_PHONE_WORK", phoneNumber);
			workerMap.remove("ADDITIONAL_PHONE_WORK_DESCRIPTOR");
		}
		if (attributes.contains("ADDRESS")) {
			String address = getFormattedAddress(workerMap, "ADDRESS");
			workerMap.put("ADDRESS", address);
		}
		if (attributes.contains("ADDRESS_WORK")) {
			String address = getFormattedAddress(workerMap, "ADDRESS_WORK");
			workerMap.put("ADDRESS_WORK", address);
		}
		if (attributes.contains("ADDRESS_HOME")) {
			String address = getFormattedAddress(workerMap, "ADDRESS_HOME");
			workerMap.put("ADDRESS_HOME", address);
		}
		// An empty custom worker status is reported as Undefined
		if ((attributes.contains("WORKER_STATUS__c")) && (!Util.isEmpty(workerMap))
				&& (workerMap.containsKey("WORKER_STATUS__c"))) {
			String workerStatus = (String) workerMap.get("WORKER_STATUS__c");
			if (Util.isEmpty(workerStatus)) {
				workerMap.put("WORKER_STATUS__c", "Undefined");
			}
		}

		// This must run after the disabled flag is set from IS_ACTIVE, so that the future-action
		// rules can override that flag.
		formatFutureRecord(workerMap, isReadOperation);
		formatEmployeeType(workerMap, config);
		if (_log.isTraceEnabled())
			_log.trace("Worker Id " + workerMap.get("FILENUMBER") + "Attributes " + workerMap);
	}

	/**
	 * Method used to format the future worker records so that they can be updated
	 * and converted
	 * 
	 * @param workerRoMap
	 * @param isReadOperation
	 */
	public static void formatFutureRecord(Map<String, Object> workerRoMap, boolean isReadOperation) {
		// The two action groups below are exclusive, so at most one branch changes the record.
		if (!Util.isEmpty(workerRoMap) && workerRoMap.containsKey("FUTURE_ACTION")) {
			String futureAction = (String) workerRoMap.get("FUTURE_ACTION");
			if (Util.isNotNullOrEmpty(futureAction)) {
				if ((futureAction.equals("Hire Employee")
						|| futureAction.equals("Onboarding")) && !isReadOperation) {
					// Hire and onboarding records are disabled only during aggregation, never on a
					// single read. An incomplete record is left enabled.
					workerRoMap.put("*disabled*", !workerRoMap.containsKey("incomplete"));
				}
				if (futureAction.equals("Terminate Employee")
						|| futureAction.equals("End Contingent Worker Contract")) {
					workerRoMap.put("*disabled*", false);
					// The record becomes a partial (incomplete) one only when WORKER_DESCRIPTOR is
					// present. Otherwise it is just enabled.
					if (workerRoMap.containsKey("WORKER_DESCRIPTOR")) {
						workerRoMap.remove("WORKER_DESCRIPTOR");
						workerRoMap.put("incomplete", true);
					}
				}
			}
		}
	}

	/**
	 * This method is used to format the date value
	 * 
	 * @param workerMap  contains all attribute values of workers
	 * @param attribute  date attribute need to modify
	 * @param attributes schema attribute list
	 */
	public static void formatDate(Map<String, Object> workerMap, String attribute, List<String> attributes) {
		// Nothing happens unless the attribute is both in the schema and present in the map. An
		// empty value is also left as it is.
		if ((!Util.isEmpty(workerMap)) && (!Util.isEmpty(attributes)) && (attributes.contains(attribute))
				&& (workerMap.containsKey(attribute))) {
			String date = (String) workerMap.get(attribute);
			if (Util.isNotNullOrEmpty(date)) {
				// Only a "+" offset is split off, and only when exactly one "+" is present. For
				// example, the pattern yyyy-MM-dd+hh:mm becomes yyyy-MM-dd. Any other value is
				// passed to the parser unchanged.
				if (date.contains("+")) {
					String[] splitedDate = date.split("\\+");
					if (!Util.isEmpty(splitedDate) && (splitedDate.length) == 2)
						date = splitedDate[0];
					_log.debug("Date after removing time " + date);
				}
				try {
					// The offset is cut off before this call so that the date is read in the JVM
					// default zone, which is also the zone SimpleDateFormat formats in. The
					// calendar day that comes out is then the one written in the source. If the
					// offset were kept, converting the instant to the local zone could move the
					// output to the previous or next day.
					Calendar calender = DatatypeConverter.parseDateTime(date);
					Date newDate = calender.getTime();
					// A new formatter is built on every call because SimpleDateFormat is not
					// thread-safe and this method is static.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
					String strDate = simpleDateFormat.format(newDate);
					workerMap.put(attribute, strDate);
				} catch (Exception e) {
					if (_log.isDebugEnabled())
						_log.debug("Exception in parse date  for :" + attribute + "  -- " + e.getMessage());
				}
			}

		}

	}

	/**
	 * This method is used to format the phone number to include the phone number
	 * descriptor
	 * 
	 * @param workerMap
	 * @param phoneType
	 * @param phoneDesc
	 * @param config
	 * @return
	 */
	public static String getFormattedPhoneNumber(Map<String, Object> workerMap, String phoneType, String phoneDesc,
			ConnectorConfig config) {
		String phoneDescriptor = (String) workerMap.get(phoneDesc);
		String phoneNumber = (String) workerMap.get(phoneType);
		if (Util.isNotNullOrEmpty(phoneDescriptor) && (Util.isNotNullOrEmpty(phoneNumber))) {
			phoneNumber = phoneNumber + "(" + getPhoneMapValue(config, phoneDescriptor) + ")";
		}
		return phoneNumber;
	}

	/**
	 * This method is used to check multi valued attribute and return boolean value
	 * 
	 * @param attribute
	 * @param workdaySchema
	 * @return
	 */
	public static boolean isMultiValueAttribute(String attribute, Schema workdaySchema) {
		// Returns false when the attribute is not in the schema. The first attribute with a
		// matching name decides the result.
		boolean isMultiValued = false;
		List<Schema.Attribute> checkSchema = new ArrayList<Schema.Attribute>();
		checkSchema = workdaySchema.getAttributes();
		for (Schema.Attribute attr : checkSchema) {
			if (attribute.equals(attr.getName())) {
				if (attr.isMulti()) {
					isMultiValued = true;
				} else {
					isMultiValued = false;
				}
				break;
			}
		}
		return isMultiValued;
	}

	/**
	 * This method is used to format the address
	 * @param workerMap
	 * @param addressType
	 * @return
	 */
	public static String getFormattedAddress(Map<String, Object> workerMap, String addressType) {
		String address = (String) workerMap.get(addressType);
		if (Util.isNotNullOrEmpty(address)) {
			// The literal sequence "&#xa" is removed everywhere it occurs. A null or empty address
			// is returned as it is.
			if (address.contains("&#xa")) {
				address = address.replace("&#xa", "");
			}
		}
		return address;
	}
	
	/**
	 * common method used to transform the xml response with the given stylesheet
	 * 
	 * @param xmldata incoming xml response
	 * @param xslSource stylesheet
	 * @return String
	 * @throws Exception
	 */
	public static String createResultXML(StringBuilder xmldata, String xslSource) throws Exception {
	    try {
	      // Factory to create a documentBuilderFactory which will build a DOM
	      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	      // Namespace awareness is needed so that the stylesheet's prefixed XPaths match the
	      // response elements.
	      factory.setNamespaceAware(true);
	      // Reject DTDs so external entities are never resolved
	      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	      factory.setExpandEntityReferences(false);
	      DocumentBuilder builder = factory.newDocumentBuilder();
	      InputSource is = new InputSource(new StringReader(xmldata.toString()));
	      // Parse the incoming xml payload and build the dom tree.
	      Document bbcDoc = builder.parse(is);
	      // Convert the incoming xml payload into a stream source
	      DOMSource source = new DOMSource(bbcDoc);
	      // Create a new Transformerfactory and read the stylesheet
	      // from the given string
	      TransformerFactory transfomerFactory = TransformerFactory.newInstance();
	      // The stylesheet is compiled again on every call. Any parse or transform error is logged
	      // and rethrown unchanged.
	      Transformer transformer = transfomerFactory.newTransformer(new StreamSource(new StringReader(xslSource)));
	      StringWriter outWriter = new StringWriter();
	      StreamResult result = new StreamResult( outWriter );
	      transformer.transform(source, result);
	      StringBuffer sb = outWriter.getBuffer(); 
	      return sb.toString();
	    } catch(Exception e) {
	      _log.error("Error Occured in transformDocument" + e.getMessage(), e);
	      throw e; 
	    }
	}
	
	/**
	 * This method is used to format the additional multi valued attributes
	 * @param workerID
	 * @param workerMap
	 * @param workDaySchema
	 * @param config
	 * @return
	 */
	public static Map<String, Object> formatAdditionalMultiValuedAttributes(String workerID, Map<String, Object> workerMap,
			Schema workDaySchema, ConnectorConfig config) {
		// Runs only when at least one of the four additional attributes is multi-valued in the
		// schema. Every phone and email key listed in WorkDayConstants is then processed.
		if ((workerMap != null)
				&& (isMultiValueAttribute("ADDITIONAL_PHONE_WORK", workDaySchema)
						|| isMultiValueAttribute("ADDITIONAL_PHONE_HOME", workDaySchema)
						|| isMultiValueAttribute("ADDITIONAL_EMAIL_ADDRESS_WORK", workDaySchema)
						|| isMultiValueAttribute("ADDITIONAL_EMAIL_ADDRESS_HOME",
								workDaySchema))) {
			List<String> finalPhoneList = new ArrayList<String>();
			List<String> finalEmailList = new ArrayList<String>();
			String[] additionalAttrList = null;
			for (Map.Entry<String, Object> entry : workerMap.entrySet()) {
				String key = entry.getKey();
				if (WorkDayConstants.phoneList.contains(key) || WorkDayConstants.emailList.contains(key)) {
					String value = (String) entry.getValue();
					if (Util.isNotNullOrEmpty(value)) {
						// Values joined by "###" become lists. For example, "a###b" becomes ["a",
						// "b"]. Phone lists also get device-type labels, while email lists are
						// kept as split.
						if (value.contains("###")) {
							additionalAttrList = value.split("\\###");
							List<String> arrayList = new ArrayList<>(Arrays.asList(additionalAttrList));
							if (WorkDayConstants.phoneList.contains(key)) {
								finalPhoneList = setDescriptor(arrayList,
										(Map<String, Object>) config.getAttribute("ReferenceIDMap"));
								// Replacing the value of an existing key is not a structural
								// change, so updating the map while iterating its entry set is
								// allowed.
								workerMap.put(key, finalPhoneList);
							} else {
								finalEmailList = arrayList;
								workerMap.put(key, finalEmailList);
							}
						} else {
							// A single value stays a String rather than becoming a one-element
							// list. Empty values are left untouched.
							workerMap.put(key, value);
						}
					}
				}
			}
		}
		return workerMap;
	}

	/**
	 * the below method is used to append the phone device type descriptor from the
	 * reference id map to each phone number
	 * 
	 * @param phoneList
	 * @param referenceIdMap
	 */
	public static List<String> setDescriptor(List<String> phoneList, Map<String, Object> referenceIdMap) {
		// Each entry is expected as "number^deviceTypeId" and becomes "number (label)" with a
		// space. Entries without "^" are kept as they are, and empty entries are dropped.
		List<String> updatedPhoneListWithDescriptor = new ArrayList<>();
		String[] stringArray = null;
		String phoneNumber = null;
		String phoneDeviceType = null;
		Map<String, Object> phoneDeviceTypeIdMap = null;
		// Phone_Device_Type_ID maps labels to ids, so the label is found by a reverse lookup on
		// the value.
		if (!Util.isEmpty(referenceIdMap))
			phoneDeviceTypeIdMap = (Map<String, Object>) referenceIdMap.get("Phone_Device_Type_ID");
		if (!Util.isEmpty(phoneList)) {
			for (String phone : phoneList) {
				if (Util.isNotNullOrEmpty(phone) && (phone.contains("^"))) {
					stringArray = phone.split("\\^");
					int arrayLength = stringArray.length;
					if (arrayLength == 2) {
						phoneNumber = stringArray[0];
						phoneDeviceType = stringArray[1];
					} else {
						phoneNumber = null;
						phoneDeviceType = null;
					}
					if (Util.isNotNullOrEmpty(phoneNumber) && (Util.isNotNullOrEmpty(phoneDeviceType))) {
						if ((!Util.isEmpty(phoneDeviceTypeIdMap)) && (phoneDeviceTypeIdMap.containsValue(phoneDeviceType))) {
							Set<String> keyset = phoneDeviceTypeIdMap.keySet();
							Iterator<String> iter = keyset.iterator();
							if ((!Util.isEmpty(keyset)) && (iter != null)) {
								while (iter.hasNext()) {
									{
										String key = iter.next();
										String phoneTypeValue = (String) phoneDeviceTypeIdMap.get(key);
										if (phoneTypeValue.equals(phoneDeviceType)) {
											phoneNumber = phoneNumber + " (" + key + ")";
											updatedPhoneListWithDescriptor.add(phoneNumber);
										}
									}
								}
							}
						} else {
							// These fixed labels are used only when the reference map is missing
							// or does not contain the id. Any other id is shown raw in the
							// parentheses.
							if (phoneDeviceType.equals("1063.1")) {
								phoneNumber = phoneNumber + " (" + "Mobile" + ")";
								updatedPhoneListWithDescriptor.add(phoneNumber);
							} else if (phoneDeviceType.equals("1063.6")) {
								phoneNumber = phoneNumber + " (" + "Pager" + ")";
								updatedPhoneListWithDescriptor.add(phoneNumber);
							} else if (phoneDeviceType.equals("1063.5")) {
								phoneNumber = phoneNumber + " (" + "Telephone" + ")";
								updatedPhoneListWithDescriptor.add(phoneNumber);
							} else if (phoneDeviceType.equals("1063.4")) {
								phoneNumber = phoneNumber + " (" + "Fax" + ")";
								updatedPhoneListWithDescriptor.add(phoneNumber);
							} else {
								phoneNumber = phoneNumber + " (" + phoneDeviceType + ")";
								updatedPhoneListWithDescriptor.add(phoneNumber);
							}
						}
					}
				} else {
					if (Util.isNotNullOrEmpty(phone))
						updatedPhoneListWithDescriptor.add(phone);
				}
			}
		}
		return updatedPhoneListWithDescriptor;
	}
	
	/**
	 * This method returns the given server time zone, or UTC if none is set.
	 * 
	 * @param serverTimeZone
	 * @return String
	 */
	public static String getServerTimeZone(String serverTimeZone) {

		// A null or empty zone falls back to UTC.
		return Util.isNullOrEmpty(serverTimeZone) ? "UTC" : serverTimeZone;
	}
	
	/**
	 * Returns the last aggregation date from the configuration, parsing it if it is stored as a string.
	 * @param config
	 * @return
	 */
	public static Date getLastAggregationDate(ConnectorConfig config) {
		// lastAggregationDate takes priority, and acctAggregationEnd is used only when it is
		// absent. The result is null when neither is set.
		Object lastAggDate =  config.getAttribute("lastAggregationDate")!= null ? 
				config.getAttribute("lastAggregationDate") : config.getAttribute("acctAggregationEnd");
		
		if(lastAggDate instanceof String) {
			try {
				_log.debug("Found last aggregation date : "+lastAggDate);
				// This is the pattern produced by Date.toString(). Locale.ENGLISH keeps day and
				// month names parseable whatever the default locale is.
				DateFormat df = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
				return df.parse((String)lastAggDate);
			} catch (ParseException pe) {
				_log.error("Error while parsing lastAggregationDate ", pe);
				// If a string fails to parse, the fallback is acctAggregationEnd read as a Date,
				// which may be null.
				return (Date) config.getAttribute("acctAggregationEnd");
			}			
		}		
		return (Date) lastAggDate;
	}
	
	/**
	 * This method used to intialize calandar by passed server time zone
	 * 
	 * @param serverTimeZone
	 * @return 
	 */
	public static Calendar intializeTransactionDate(String serverTimeZone) {

		// TimeZone.getTimeZone returns GMT for an unknown id, so a misspelled zone silently
		// becomes GMT rather than failing.
		return Calendar.getInstance(TimeZone.getTimeZone(serverTimeZone));
	}

	/**
	 * This method is used to get the current date for determine transaction events
	 * and effective date
	 * 
	 * @param serverTimeZone
	 */
	public static Date getCurrentDate(String serverTimeZone) {

		Calendar currentCalendar = intializeTransactionDate(serverTimeZone);
		return currentCalendar.getTime();
	}
	
	/**
	 * get start of day (mid night) from calendar object
	 * @param calendar_time calendar object
	 * @param date date
	 * @return Date 
	 */
	public static Date getStartOfDay(Calendar calendar_time, Date date) {

		// The passed calendar is changed in place. The result is midnight in that calendar's zone,
		// not the JVM default.
		calendar_time.setTime(date);
		calendar_time.set(Calendar.HOUR_OF_DAY, 0);// Set hour to 00
		calendar_time.set(Calendar.MINUTE, 0);// Set min to 00
		calendar_time.set(Calendar.SECOND, 0);// Set sec to 00
		calendar_time.set(Calendar.MILLISECOND, 0); // Set milisec to 00
		return calendar_time.getTime();
	}

	/**
	 * get end of day (23:59:59) from calendar object
	 * @param calendar_time calendar object
	 * @param date date
	 * @return Date 
	 */
	public static Date getEndOfDay(Calendar calendar_time, Date date) {

		calendar_time.setTime(date);
		calendar_time.set(Calendar.HOUR_OF_DAY, 23);// Set hour to 23
		calendar_time.set(Calendar.MINUTE, 59);// Set min to 59
		calendar_time.set(Calendar.SECOND, 59);// Set sec to 59
		// Milliseconds are set to zero, so the end of day is 23:59:59.000. A time later within
		// that last second falls after it.
		calendar_time.set(Calendar.MILLISECOND, 0);// Set milisec to 00
		return calendar_time.getTime();
	}
	
	/**
	 * set the as of effective date entry attribute to date object with a offset number.
	 * @param dateOffsetNumber offset number to subtract/add days to/from the asOfEntryEffectiveDate 
	 * @param serverTimeZone server time zone 
	 * @return Date
	 */
	public static Date setAsOfEffectiveDateEntry(int dateOffsetNumber, String serverTimeZone) {
		Calendar asOfEffectiveDate = intializeTransactionDate(serverTimeZone);
		asOfEffectiveDate.setTime(getCurrentDate(serverTimeZone));
		// A negative offset moves backwards. For example, -1 gives the same time yesterday in the
		// server zone.
		asOfEffectiveDate.add(Calendar.DATE, dateOffsetNumber);
		return asOfEffectiveDate.getTime();
	}
	/**
	 * This method is used to format EMPLOYEE_TYPE field
	 * 
	 * @param workerRo
	 * @param config
	 */
	public static  void formatEmployeeType(Map<String, Object> workerRo, ConnectorConfig config) {
		if ((!Util.isEmpty(workerRo)) && (workerRo.containsKey("EMPLOYEE_TYPE"))) {
			String employee_type = (String) workerRo.get("EMPLOYEE_TYPE");
			if (Util.isNotNullOrEmpty(employee_type))
				employee_type = getReferenceID("Employee_Type_ID", employee_type, employee_type, config);
			// The value is written back even when it is empty, so the key is always kept.
			workerRo.put("EMPLOYEE_TYPE", employee_type);
		}
	}

	/**
	 * This method is used to get the ID of passed employeeType
	 * @param reference_type_id_map_key
	 * @param referenceIDProperty
	 * @param defaultValue
	 * @param config
	 * @return
	 */
	public static String getReferenceID(String reference_type_id_map_key, String referenceIDProperty, String defaultValue,
			ConnectorConfig config) {
		// The default is returned whenever ReferenceIDMap, the type map or the entry is missing or
		// empty.
		String reference_id = defaultValue;
		Map<String, Object> referenceIDMap = (Map<String, Object>) config.getAttribute("ReferenceIDMap");
		if ((!Util.isEmpty(referenceIDMap)) && (referenceIDMap.containsKey(reference_type_id_map_key))) {
			Map<String, Object> reference_Type_IDMap = (Map<String, Object>) referenceIDMap.get(reference_type_id_map_key);
			if (!Util.isEmpty(reference_Type_IDMap)) {
				if (reference_Type_IDMap.containsKey(referenceIDProperty)) {
					String reference_type_id = (String) reference_Type_IDMap.get(referenceIDProperty);
					if (Util.isNotNullOrEmpty(reference_type_id))
						reference_id = reference_type_id;
					} else if (reference_type_id_map_key.equals("Employee_Type_ID")) {
					reference_id = getReferenceID("Contingent_Worker_Type_ID", referenceIDProperty,
							defaultValue, config);
				}
			}
		}
		return reference_id;
	}
	
	/**
	 * Filter out future hiring records list if configured for defer hiring        
	 * @param workerRoMap incoming worker record
	 * @param futureHiringEvents list of all future hiring events to be considered
	 * @param activeWorkerIDs list of active records worker for which to be deferred
	 * @param workVariables holder of converted worker ids
	 * @return returns the updated worker record
	 */
	public static Map<String, Object> formatFutureHiringRO(Map<String, Object> workerRoMap,
			List<String> futureHiringEvents, Set<String> activeWorkerIDs,
			WorkDayVariablesUtility workVariables) {
		if ((!Util.isEmpty(workerRoMap)) && (workerRoMap.containsKey("FUTURE_ACTION"))) {
			String futureAction = (String) workerRoMap.get("FUTURE_ACTION");
			// Hire Employee and Onboarding always count as hiring events, in addition to the
			// configured ones. futureHiringEvents must not be null.
			if ((Util.isNotNullOrEmpty(futureAction)) && ((futureHiringEvents.contains(futureAction)
					|| (futureAction.equals("Hire Employee")) || (futureAction.equals("Onboarding")))))
			{
				workerRoMap = handleActiveToFutureConversionUseCase(workerRoMap, activeWorkerIDs,
						workVariables);
				// Applied after the possible replacement, so a converted worker's partial record
				// stays enabled and a full future hire is disabled.
				workerRoMap.put("*disabled*", !workerRoMap.containsKey("incomplete"));
			}
		}
		return workerRoMap;
	}
	
	/**
	 * In case future terminating records prepare a partial RO which will be later
	 * updated from full aggregation worker list if worker ro is present in both
	 * 
	 * @param workerMap             incoming worker record
	 * @param terminationAttributes attributes copied into the partial RO
	 * @param convertedWorkerIDs    list of worker which are getting converted in
	 *                              future from contractor to employee vice versa
	 * @return the partial worker RO, or null for a converted worker
	 */
	public static Map<String, Object> preparePartialFutureTerminationRO(Map<String, Object> workerMap,
			List<String> terminationAttributes, Set<String> convertedWorkerIDs) {
		// Returns null for a worker in convertedWorkerIDs, so every caller must handle null. The
		// set itself must not be null.
		if ((!convertedWorkerIDs.contains(workerMap.get("FILENUMBER")))) {
			Map<String, Object> partialFutureTerminatingWorkerRO = new HashMap<String, Object>();
			partialFutureTerminatingWorkerRO.put("FILENUMBER", workerMap.get("FILENUMBER"));
			// A partial termination record is always enabled and incomplete. It carries only the
			// id, the future action and date, and the listed attributes.
			partialFutureTerminatingWorkerRO.put("*disabled*", false);
			partialFutureTerminatingWorkerRO.put("incomplete", true);
			partialFutureTerminatingWorkerRO.put("FUTURE_ACTION",
					workerMap.get("FUTURE_ACTION"));
			partialFutureTerminatingWorkerRO.put("FUTURE_DATE",
					workerMap.get("FUTURE_DATE"));
			if (!Util.isEmpty(terminationAttributes)) {
				for (String termAttr : terminationAttributes) {
					// Attributes missing from the source are not added, so the partial record does
					// not clear them.
					if (workerMap.containsKey(termAttr))
						partialFutureTerminatingWorkerRO.put(termAttr, workerMap.get(termAttr));
				}
			}
			return partialFutureTerminatingWorkerRO;
		} else {
			return null;
		}
	}
	
	/**
	 * Method used to handle the case  when contractor identified in active identities becomes employee in future
	 *
	 */
	public static Map<String,Object>  handleActiveToFutureConversionUseCase(Map<String, Object> workerObj, Set<String> activeWorkerIDs,
			WorkDayVariablesUtility workVariables) {
		String workerID = (String) workerObj.get("FILENUMBER");
		// A contractor who is already active gets only a partial record, and the id is recorded in
		// workVariables as converted.
		if ((!Util.isEmpty(activeWorkerIDs)) && (Util.isNotNullOrEmpty(workerID)) && (activeWorkerIDs.contains(workerID))) {
			_log.debug("Worker is converted from active contractor to future employee : " + workerID);
			Map<String, Object> partialRO = new HashMap<String, Object>();
			partialRO.put("FILENUMBER", workerID);
			partialRO.put("FUTURE_ACTION", workerObj.get("FUTURE_ACTION"));
			partialRO.put("FUTURE_DATE", workerObj.get("FUTURE_DATE"));
			partialRO.put("incomplete", true);
			workVariables.addConvertedWorkerID(workerID);
			return partialRO;
		}
		return workerObj;
	}
	
	/**
	 * handle past terminating cases for past terminating workers which are now contractor to employe and with future records
	 * @param workerObj
	 * @param activeWorkerIDs
	 * @param futureWorkerIDs
	 * @return
	 */
	public static Map<String, Object> handlePastTerminatedConversionCases(
			Map<String, Object> workerObj, Set<String> activeWorkerIDs, Set<String> futureWorkerIDs) {
		String workerID = (String) workerObj.get("FILENUMBER");
		// Null means the past-terminated record is dropped, because the same id is already active
		// or has a future record.
		if ((!Util.isEmpty(activeWorkerIDs)) && (Util.isNotNullOrEmpty(workerID)) && (activeWorkerIDs.contains(workerID))) {
			_log.debug("Worker is past terminated and converted to active employee" + workerID);
			return null;
		}
		if ((!Util.isEmpty(futureWorkerIDs)) && (Util.isNotNullOrEmpty(workerID)) && (futureWorkerIDs.contains(workerID))) {
			System.out.println("Worker is past terminated and converted to future employee" + workerID);
			_log.debug("Worker is past terminated and converted to future employee" + workerID);
			return null;
		}
		return workerObj;
	}
	
	/**
	 * @param excludeInactiveWorkers exclude inactive workers flag
	 * @param isFetchWorkersByOrganization get worker by organization flag
	 * @param last_Aggregation_Date last aggregation date, null for a full aggregation
	 * @return
	 */
	public static boolean checkFetchOrganizationFlag(boolean excludeInactiveWorkers, 
			boolean isFetchWorkersByOrganization, Date last_Aggregation_Date) {
		// True only for a full aggregation (no last date) with both flags set.
		if (excludeInactiveWorkers && (isFetchWorkersByOrganization) && (last_Aggregation_Date == null))
			return true;
		return false;
	}
	
	/**
	 * Filter out future terminating records list if configured for defer termination   
	 * @param workerRoMap incoming worker record
	 * @param futureTerminatingEvents list of all future terminating events to be considered
	 * @param terminationAttributes list of all termination attribute that needs to be updated
	 * @param convertedWorkerIDs list of converted worker ids
	 * @return
	 */
	public static Map<String, Object> formatFutureTerminatingWorkersRO(Map<String, Object> workerRoMap,
			List<String> futureTerminatingEvents, List<String> terminationAttributes, Set<String> convertedWorkerIDs)
	{
		if ((!Util.isEmpty(workerRoMap)) && (workerRoMap.containsKey("FUTURE_ACTION"))) {
			String futureAction = (String) workerRoMap.get("FUTURE_ACTION");
			if ((Util.isNotNullOrEmpty(futureAction)) && ((futureTerminatingEvents.contains(futureAction))
					|| (futureAction.equals("Terminate Employee"))
					|| (futureAction.equals("End Contingent Worker Contract")))) {
				// When no termination attributes are configured, the defaults from
				// WorkDayConstants are used. The result may be null for a converted worker.
				workerRoMap = preparePartialFutureTerminationRO(workerRoMap,
						Util.isEmpty(terminationAttributes) ? WorkDayConstants.default_termination_attributes : terminationAttributes,
						convertedWorkerIDs);
			}
		}
		return workerRoMap;
	}
	
	/**
	* format the value of LATEST_WORKER_RECORD__c to align with values mentioned on the UI
	* @param workerRoMap
	*/
	public static void formatLatestWorkerRecordField(Map<String, Object> workerRoMap) {
		// Both keys must be present. An empty check value maps to "Undefined", and "Y" in any case
		// maps to "Yes". Other values are left as they are, and the check key is removed only in
		// those two cases.
		if ((workerRoMap.containsKey("CHECK_LATEST_WORKER_RECORD"))
		   && workerRoMap.containsKey("LATEST_WORKER_RECORD__c")) {
			if (Util.isNullOrEmpty((String)workerRoMap.get("CHECK_LATEST_WORKER_RECORD"))) {
				workerRoMap.put("LATEST_WORKER_RECORD__c", "Undefined");
				workerRoMap.remove("CHECK_LATEST_WORKER_RECORD");
			}
			else if (Util.isNotNullOrEmpty((String)workerRoMap.get("CHECK_LATEST_WORKER_RECORD"))
				&& Util.isNotNullOrEmpty((String)workerRoMap.get("LATEST_WORKER_RECORD__c"))) {
				if(workerRoMap.get("LATEST_WORKER_RECORD__c").toString().equalsIgnoreCase("Y")) {
					workerRoMap.put("LATEST_WORKER_RECORD__c", "Yes");
					workerRoMap.remove("CHECK_LATEST_WORKER_RECORD");
				}
			}
		}
	
	}
	
	/**
	 * In case of Delta Aggregation it format incoming worker ROs so that they can be processed in
	 * create/update procedure
	 * @param workerObject incoming worker object list from workday
	 * @param terminationAttributes list of termination attribute which needs to be updated in future
	 * @param futureHiringEvents list of future hiring events configured in IDM application
	 * @param futureTerminationEvents list of future terminating events configured in IDM application
	 * @return the worker record formated with respect business process 
	 */
	public static Map<String, Object> formatDeltROs(Map<String, Object> workerObject, List<String> terminationAttributes,
			List<String> futureHiringEvents, List<String> futureTerminationEvents, List<String> futureDataBusinessProcesses,
			List<String> schemaAttributes, String serverTimeZone) {
		if ((!Util.isEmpty(workerObject)) && (workerObject.containsKey("FUTURE_ACTION"))) {
			String futureAction = (String) workerObject.get("FUTURE_ACTION");
			if ((!Util.isEmpty(futureHiringEvents)) && (futureHiringEvents.contains(futureAction))) {
				_log.debug("found future hiring worker in delta agg " + workerObject);
				workerObject.put("*disabled*", true);
			}
			if ((!Util.isEmpty(futureTerminationEvents)) && (futureTerminationEvents.contains(futureAction))) {
				_log.debug("Found future terminating worker in delta " + workerObject);
				// An empty converted set is passed, so this call never returns null for a
				// non-empty record.
				workerObject = preparePartialFutureTerminationRO(workerObject, terminationAttributes, new HashSet<String>());
				_log.debug("partial future terminating worker in delta " + workerObject);
			}
			// futureAction was read before the record may have been replaced above, so this check
			// still uses the original action.
			if ((!Util.isEmpty(futureDataBusinessProcesses)) && (futureDataBusinessProcesses.contains(futureAction))) {
				_log.debug("Found future action listed in FUTURE_DATA_BUSINESS_PROCESSES list");
				workerObject = formatDeltaROForAdditionalEventsOfFutureDataBP(workerObject, futureDataBusinessProcesses,
						schemaAttributes, terminationAttributes, serverTimeZone);
				_log.debug("WOrker object after refactoring using future data business processes " + workerObject);
			}
		}
		return workerObject;
	}
	

	/**
	 * Method used to determine and format the worker object in case of delta aggregation for the type of Business processes
	 * mentioned in the list "futureDataBP"
	 * @param workerObj
	 * @param futureDataBP
	 * @param schemaAttributes
	 * @param terminationAttributes
	 * @param serverTimeZone
	 * @return
	 */
	public static Map<String, Object> formatDeltaROForAdditionalEventsOfFutureDataBP(Map<String, Object> workerObj,
			List<String> futureDataBP, List<String> schemaAttributes, List<String> terminationAttributes,
			String serverTimeZone) {
		_log.debug("Determining worker status and preparing RO based on HIRE_DATE, TERMINATION_DATE attributes for addtional Business processes");
		// The status is derived only when HIREDATE is in the schema. Otherwise the record is
		// returned unchanged.
		if ((!Util.isEmpty(workerObj)) && (!Util.isEmpty(schemaAttributes)) && (schemaAttributes.contains("HIREDATE")))
			workerObj = determineWorkerStatus(workerObj, "HIREDATE", serverTimeZone, schemaAttributes, terminationAttributes);
		return workerObj;
	}
	
	/**
	 * Method used to determine the worker status(active or inactive) based on hire date
	 * @param workerMap
	 * @return
	 */
	public static Map<String, Object> determineWorkerStatus(Map<String, Object> workerMap, String hireAttribute, String serverTimeZone,
			List<String> schemaAttributes, List<String> terminationAttributes)
	{
		Date hire_date = null;
		Date currentDate = getCurrentDate(serverTimeZone);
		if (workerMap.containsKey(hireAttribute)) {
			String hireDate = (String) workerMap.get(hireAttribute);
			if (Util.isNotNullOrEmpty(hireDate)) {
				hire_date = convertStringToDate(hireDate, serverTimeZone);
				if (hire_date != null) {
					// A hire date equal to the current instant is not after it, so that worker
					// counts as hired. A future hire only sets IS_ACTIVE to false.
					if (hire_date.after(currentDate)) {
						_log.debug("Hire date of worker " + workerMap.get("FILENUMBER") + " is in future");
						workerMap.put("IS_ACTIVE", false);
					} else {
						if ((!Util.isEmpty(schemaAttributes)) && (((schemaAttributes.contains("TERMINATION_DATE"))
								&& workerMap.containsKey("TERMINATION_DATE")) || ((schemaAttributes.contains("CONTRACT_END_DATE")) && workerMap.containsKey("CONTRACT_END_DATE")))) {
							String terminationDate = (String) workerMap.get("TERMINATION_DATE");
							String contractTerminationDate = (String) workerMap.get("CONTRACT_END_DATE");
							// TERMINATION_DATE is used when present. CONTRACT_END_DATE is used
							// only when the termination date is empty.
							if (Util.isNotNullOrEmpty(terminationDate))
								workerMap = compareFutureTerminatingWorkers(terminationDate, (String) workerMap.get("FILENUMBER"),
										workerMap, serverTimeZone, terminationAttributes);

							else if (Util.isNotNullOrEmpty(contractTerminationDate))
								workerMap = compareFutureTerminatingWorkers(contractTerminationDate, (String) workerMap.get("FILENUMBER"),
										workerMap, serverTimeZone, terminationAttributes);
						}
					}
				}
			}
		}
		return workerMap;
	}
	
	/**
	 * compare termination date and current date
	 * @param terminationDate
	 * @param workerId
	 * @return
	 */
	public static Map<String, Object> compareFutureTerminatingWorkers(String terminationDate, String workerId,
			Map<String, Object> workerMap, String serverTimeZone, List<String> terminationAttributes) {

		Date terminate_date = convertStringToDate(terminationDate, serverTimeZone);
		Date currentDate = getCurrentDate(serverTimeZone);
		// A termination date that is null (unparsable) or not in the future leaves the record
		// unchanged.
		if ((terminate_date != null) && (terminate_date.after(currentDate))) {
			_log.debug("termination date of worker " + workerId + " is in future");
			workerMap = preparePartialFutureTerminationRO(workerMap, terminationAttributes, new HashSet<String>());
		}
		return workerMap;
	}
	
	/**
	 * convert string to date using date fromats from workday
	 * @param date
	 * @return
	 */
	public static Date convertStringToDate(final String date, String serverTimeZone) {
		Date newDate = null;
		if (Util.isNotNullOrEmpty(date)) {
			try {
				Calendar calender = DatatypeConverter.parseDateTime(date);
				calender.setTimeZone(TimeZone.getTimeZone(serverTimeZone));
				newDate = calender.getTime();
			} catch (Exception e) {
				_log.error("Exception while parsing hire date ", e);
			}
		}
		return newDate;
	}
	/**
	 * convert string to date using specified  formats from workday
	 * @param date
	 * @return
	 */
	public static Date convertStringToDate(final String date, String serverTimeZone, String dateFormat) {
		Date newDate = null;
	 try {
			// The value is parsed with the given pattern in the JVM default zone. The result is
			// null when parsing fails or the date is null.
			newDate = new SimpleDateFormat(dateFormat).parse(date);
		} catch (Exception e) {
			_log.error("Exception while parsing hire date ", e);
		}
		
		return newDate;
	}
	/**
	 * Determines if effective dated delta aggregation is to be done or not based on 
	 * if it is already been done for a day and last aggregtion date if found that is 
	 * populated in config. object. 
	 * @param config
	 * @return
	 */
	public static boolean isEffectiveDatedDeltaDone(ConnectorConfig config) {
		Date lastAggregationDay =  getLastAggregationDate(config);
		Calendar aggregationCalendar = intializeTransactionDate(getServerTimeZone(config.getString("ServerTimeZone")));
		lastAggregationDay = getStartOfDay(aggregationCalendar,lastAggregationDay);
		Date currentDay = getCurrentDate(getServerTimeZone(config.getString("ServerTimeZone")));
		currentDay = getStartOfDay(aggregationCalendar,currentDay);
		// Both dates are cut to midnight with the same server-zone calendar, so this is true only
		// when the last aggregation fell on today's calendar day. getLastAggregationDate must not
		// return null here.
		if(lastAggregationDay.equals(currentDay)) {
			return true;
		}
		return false;
	}

	/**
	 * This method creates Transaction_Log_TypeObjectType object from transaction
	 * log business process id and transaction log business type object id and it's
	 * corresponding types
	 * 
	 * @param transaction_Log_TypeObjectIDType transaction log business process id
	 * @param localType                        transaction log business type object
	 *                                         id
	 * @return Transaction_Log_TypeObjectType object
	 *
	 */
	public static Transaction_Log_TypeObjectType getTransactionLogTypeObjectType(String transaction_Log_TypeObjectIDType,
			Transaction_Log_TypeReferenceEnumeration localType) {
		Transaction_Log_TypeObjectType localTransaction_Type_Reference = new Transaction_Log_TypeObjectType();
		Transaction_Log_TypeObjectIDType localID = new Transaction_Log_TypeObjectIDType();
		localID.setString(transaction_Log_TypeObjectIDType);
		localID.setType(localType);
		localTransaction_Type_Reference.addID(localID);
		return localTransaction_Type_Reference;
	}

	/**
	 * This method used to change wd prefix in response to ns1 prefix and 1/0
	 * attribute values to true/false
	 * 
	 * @param resp response element
	 * @return String
	 * @throws XMLStreamException
	 */
	public static String convertResponseFormat(OMElement resp) throws XMLStreamException {
		String res = resp.toString();
		// The prefix declaration is renamed separately because "xmlns:wd=" contains no "wd:".
		// These patterns are regular expressions but have no special characters.
		return res.replaceAll("wd:", "ns1:").replaceAll("\"1\"", "\"true\"").replaceAll("\"0\"", "\"false\"")
				.replaceAll("xmlns:wd", "xmlns:ns1");
	}
	
	/**
	 * This method is used to get account attribute value by phone device type from
	 * workday required attribute map
	 * @param config
	 * @param value
	 * @return
	 */
	public static String getPhoneMapValue(ConnectorConfig config, String value) {
		// With the default version "v24.1" the descriptor is returned unchanged, without any
		// lookup.
		if ("v24.1".contains(getWorkdayAPIVersion(config)))
			return value;
		Map<String, Object> referenceIdMap = (Map<String, Object>) config.getAttribute("ReferenceIDMap");
		// This is a reverse lookup from id to label, and it returns null when nothing matches. The
		// constant mapping is used only when the reference map is missing or empty.
		if (!Util.isEmpty(referenceIdMap) && (!Util.isEmpty((Map<String, String>) referenceIdMap.get("Phone_Device_Type_ID")))) {
			Map<String, String> phoneTypeMap = (Map<String, String>) referenceIdMap.get("Phone_Device_Type_ID");
			for (Map.Entry<String, String> entry : phoneTypeMap.entrySet()) {
				if (value.equals(entry.getValue())) {
					return entry.getKey();
				}
			}
		} else {
			return WorkDayConstants.phone_mapping.get(value);
		}
		return null;
	}
	
	/**
	 * return workday API version configured as application attribute else return default "v24.1"
	 * @param config
	 * @return WD API version
	 */
	public static String getWorkdayAPIVersion(ConnectorConfig config) {
		String ver = config.getString("version");
		if (Util.isNullOrEmpty(ver)) {
			return "v24.1";
		}
		return ver;
	}
	
	/**
	 * This method is used to create Xpath of xslt for transaction log events from get call
	 * 
	 * @param responsePrefix       Response prefix to be used in creating xpath must be
	 *                             added
	 * @param transactionEventType delta transaction event
	 * @return String xpath
	 */
	public static String createXpathForTransactionEventsAction(final String responsePrefix,
			final String transactionEventType) {
		// The event name is inserted inside single quotes, so it must not contain a single quote.
		// The trailing space separates it from the next "| " in a union.
		return responsePrefix + ":Worker_Data/" + responsePrefix + ":Transaction_Log_Entry_Data/" + responsePrefix
				+ ":Transaction_Log_Entry/" + responsePrefix + ":Transaction_Log_Data/" + responsePrefix
				+ ":Transaction_Log_Type_Reference[" + responsePrefix + ":ID[@" + responsePrefix
				+ ":type='Business_Process_Type']='" + transactionEventType + "']/" + responsePrefix + ":ID[@"
				+ responsePrefix + ":type='Business_Process_Type'] ";
	}

	/**
	 * This method is used to create Xpath of xslt for transaction log events from get call
	 * 
	 * @param responsePrefix       Response prefix to be used in creating xpath must be
	 *                             added
	 * @param transactionEventType delta transaction event
	 * @return String xpath
	 */
	public static String createXpathForTransactionEventsDate(final String responsePrefix,
			final String transactionEventType) {
		// Selects the effective moment of each log entry whose business process type equals the
		// event.
		return responsePrefix + ":Worker_Data/" + responsePrefix + ":Transaction_Log_Entry_Data/" + responsePrefix
				+ ":Transaction_Log_Entry/" + responsePrefix + ":Transaction_Log_Data[" + responsePrefix
				+ ":Transaction_Log_Type_Reference[" + responsePrefix + ":ID[@" + responsePrefix
				+ ":type='Business_Process_Type']='" + transactionEventType + "']]/" + responsePrefix
				+ ":Transaction_Effective_Moment ";
	}
	
	/**
	 * This method is used to create XSLT from map it takes xslt start and xslt end
	 * as parameters and createUser xslt from map for all the attributes that needs
	 * mapping.
	 * 
	 * @param defaultAttributeMap configured xslt mapping of all attributes
	 * @param _attributes         schema attributes to include
	 * @param _responsePrefix     response prefix used in the xpaths
	 * @param xsltStart           configured xslt start
	 * @param xsltEnd             configured xslt end
	 * @return String xslt value.
	 * @throws Exception if any error occurs.
	 */
	public static String createXSLTXmlForTransactionEventsInDelta(final Map<String, String> defaultAttributeMap,
			final List<String> _attributes, final String _responsePrefix, final String xsltStart, final String xsltEnd)
			throws Exception {
		try {
			// The prefix used in every XPath is bound to urn:com.workday/bsvc inside the template.
			// One object is emitted per Worker, with its Worker_ID as the id.
			String start = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"
					+ "<xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:output method=\"xml\" />" + "<xsl:template match=\"/\" xmlns:" + _responsePrefix + "=\""
					+ "urn:com.workday/bsvc" + "\" xmlns:soapenv=\""
					+ "http://schemas.xmlsoap.org/soap/envelope/" + "\">" + "<results>" + "<xsl:for-each select=\""
					+ _responsePrefix + ":Get_Workers_Response/" + _responsePrefix + ":Response_Data/" + _responsePrefix
					+ ":Worker\">" + "<object><xsl:attribute name=\"id\"><xsl:value-of select=\"" + _responsePrefix
					+ ":Worker_Data/" + _responsePrefix + ":Worker_ID\" /></xsl:attribute>";
			String end = "</object>" + "</xsl:for-each>" + "</results>" + "</xsl:template>" + "</xsl:stylesheet>";
			String centre = "";
			if (!Util.isEmpty(defaultAttributeMap)) {
				for (Map.Entry<String, String> entry : defaultAttributeMap.entrySet()) {
					final String schemaAttr = entry.getKey();
					final String value = entry.getValue();
					// Only mapped attributes that are in the schema are emitted, in the map's
					// iteration order. _attributes must not be null.
					if (_attributes.contains(schemaAttr))
						centre = centre + createCentreElement(value, schemaAttr);
				}
			}

			if (Util.isNotNullOrEmpty(xsltStart)) {
				_log.debug("XSLTStart attributmujhse nsrae found in application config. replacing it in xslt");
				// A configured start or end replaces the whole default. It must therefore open and
				// close the same for-each and object elements that the generated centre sits in.
				start = xsltStart;
			}

			if (Util.isNotNullOrEmpty(xsltEnd)) {
				_log.debug("XSLTEnd attribute found in application config. replacing it in xslt");
				end = xsltEnd;
			}
			return start + centre + end;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Error Occured in createing XSLT from map :", e);
			throw e;
		}
	}
	
	/**
	 * Creates centre element starts with <xsl:element> it takes xpath of account
	 * xml and the schema attribute name
	 *
	 * @param value      xpath of configured attribute in xsl mapping
	 * @param schemaAttr attribute as in schema
	 * @return String
	 */
	public static String createCentreElement(final String value, final String schemaAttr) {
		// Produces one attribute element named by schemaAttr. The XPath is placed in double
		// quotes, so it must not contain a double quote.
		return "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">" + schemaAttr
				+ "</xsl:attribute>" + "<xsl:value-of select=\"" + value + "\"/></xsl:element>";
	}
	
	/**
	 * This method is used to create the action Xpath of xslt for delta events.
	 * 
	 * @param deltaEvents    delta transaction events
	 * @param defaultXpath   default xpath
	 * @param responsePrefix Response prefix to be used in creating xpath must be
	 *                       added
	 */
	public static String createActionXpathForDeltaEvents(final List<String> deltaEvents,
			final String defaultXpath, final String responsePrefix) {
		// A StringBuffer is used because the lambda needs an effectively final reference. For
		// example, default D with events A and B gives "D| xpathA | xpathB ". deltaEvents must not
		// be null.
		StringBuffer actionXpath = new StringBuffer(defaultXpath);
		deltaEvents.forEach(event -> actionXpath
				.append("| " + createXpathForTransactionEventsAction(responsePrefix, event)));
		return actionXpath.toString();
	}

	/**
	 * This method is used to create the date Xpath of xslt for delta events.
	 * 
	 * @param deltaEvents    delta transaction events
	 * @param defaultXpath   default xpath
	 * @param responsePrefix Response prefix to be used in creating xpath must be
	 *                       added
	 */
	public static String createDateXpathForDeltaEvents(final List<String> deltaEvents,
			final String defaultXpath, final String responsePrefix) {
		StringBuffer dateXpath = new StringBuffer(defaultXpath);
		deltaEvents.forEach(
				event -> dateXpath.append("| " + createXpathForTransactionEventsDate(responsePrefix, event)));
		return dateXpath.toString();
	}
	
	/**
	 * @param worker
	 * @param terminatedWorkerIDs
	 * @return updated worker RO as incomplete RO if not already processed for
	 * termination if worker future terminate on same day after aggregation.
	 */
	public static Map<String, Object> checkIfWorkerTerminatingAndConvertedToday(
			Map<String, Object> worker, Set<String> terminatedWorkerIDs) {
		
		String workerID = (String) worker.get("FILENUMBER");
		// A worker already in the terminated set is reduced to an incomplete record holding only
		// the id and the future action and date.
		if(terminatedWorkerIDs.contains(workerID)) {
			_log.debug("Found terminating worker has future record ");
			Map<String, Object> incompleteRO = new HashMap<>();
			incompleteRO.put("FILENUMBER", workerID);
			incompleteRO.put("incomplete", true);
			incompleteRO.put("FUTURE_ACTION", worker.get("FUTURE_ACTION"));
			incompleteRO.put("FUTURE_DATE", worker.get("FUTURE_DATE"));
			return incompleteRO;
		}
		return worker;
		
	}
	
	/**
	 * @param worker
	 * @param hiredWorkerIdsInDelta
	 * @return skip hired worker if he has terminated record later in delta as well
	 */
	public static Map<String, Object> checkForHiredWorkerHasTerminatedRecordInDelta(
			Map<String, Object> worker, Set<String> hiredWorkerIdsInDelta, ConnectorConfig config) {
		String workerID = (String) worker.get("FILENUMBER");
		if(hiredWorkerIdsInDelta.contains(workerID)) {
			_log.debug("Found worker is hired as well as terminated in delta "+workerID);
			if(!isWorkerTerminatingToday(worker, config)) {
				_log.debug("Found worker is terminating today so returning its terminating record");
				return null;
			}
		}
		return worker;
	}
	/**
	 * Determines if worker is now terminating today 
	 * @param worker
	 * @param config
	 * @return
	 */
	public static boolean isWorkerTerminatingToday(Map<String, Object> worker, ConnectorConfig config) {
		String serverTimeZone = getServerTimeZone(config.getString("ServerTimeZone"));
		String terminationDate = Util.isNotNullOrEmpty((String) worker.get("TERMINATION_DATE")) ? 
				(String) worker.get("TERMINATION_DATE") :
					(String) worker.get("CONTRACT_END_DATE");
		if(Util.isNotNullOrEmpty(terminationDate)) {
			Date termDate = convertStringToDate(terminationDate,serverTimeZone);
			Date currentDate = getStartOfDay(intializeTransactionDate(serverTimeZone), 
					getCurrentDate(serverTimeZone));
			// Equality needs the parsed value to be exactly midnight of today in the server zone.
			// A termination value with any other time of day does not match.
			if(termDate != null && termDate.equals(currentDate)) {
				_log.debug("Found worker is terminating today");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines if Effective dated delta aggregation is already executed in day
	 * @param config
	 * @return
	 */
	public static boolean isEffectiveDeltaExecutedInDay(ConnectorConfig config) {
		Calendar aggregationCalendar = intializeTransactionDate(getServerTimeZone(config.getString("ServerTimeZone")));
		Date lastAggregationDay = getLastAggregationDate(config);
		lastAggregationDay = getStartOfDay(aggregationCalendar, lastAggregationDay);
		Date currentDay = getCurrentDate(getServerTimeZone(config.getString("ServerTimeZone")));
		currentDay = getStartOfDay(aggregationCalendar, currentDay);
		// True only when the last aggregation started on an earlier calendar day in the server
		// zone. A run earlier today gives false.
		if (lastAggregationDay.before(currentDay))
			return true;
		return false;
	}	
}
