package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.Util;

public class SAPHRInternalConnector extends SAPInternalConnector {

    private static Log log = LogFactory
            .getLog(SAPHRInternalConnector.class);
    
    /**
     * Parses and formats eight-digit SAP dates: year, month and day with no separators. The same
     * instance is used for the server-date comparisons and the offset range dates.
     */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPHRConnector.HRAttributeMapper();
	public boolean _getAllTerminatedFlag = false;
	public boolean _getAllFutureHired = false;
	protected JCoDestination _destination = null;
	private HashMap<String, String> _supervisorJSONDataCache;
	public String _terminationOffset = null;
	public boolean _includeTerminate = false;
	public String _futureOffset = null;
	private String _applicationName;
	private Date _serverDate;
	private String _dateForRangeTermination = null;
	private String _dateForRangeFutureHiring = null;
	private boolean _isdisablePersData = false;
	private boolean _isdisableOrgData = false;
	private boolean _isdisableCommData = false;
	private boolean _isdisableAddrsData = false;
	public StringBuilder _supervisorsInJSONFormat = null;
	public String _displayNameForSupervisor = null;
	private String _displayNameForPosition = null;
	private String _dispNameStat2Current = null;
	private String _dispNameStat2Next = null;
	private String _stat2NextStartDate = null;
	private String _attrEffectiveDates = null;
	private String _actionType400 = null;
	private String _actionType0000JSON = null;
	private String _orgTxt = null;
	private String _orgUnit = null;
	private String _jobTxt = null;
	private String _jobId = null;
	private String _posTxt = null;
	private String _posId = null;
	private String _attrSupervisor = null;
	private String _attrLastName = null;

	/**
	 * Read the fields of the first row of the table into the attributes,
	 * keeping only those whose display name is in the schema.
	 */
	private void readAdditionalAttributesFromTable(JCoTable outputTable, Schema schema,
			Attributes<String, Object> attrs) throws ConnectorException {
		if (outputTable != null && !outputTable.isEmpty()) {
			JCoRecordFieldIterator fields = outputTable.getRecordFieldIterator();
			// The field iterator reads values from the table's current row, so the cursor is moved
			// to the first row. Only that row is read; any further rows are ignored.
			outputTable.firstRow();
			if (fields != null) {
				while (fields.hasNextField()) {
					JCoRecordField field = fields.nextRecordField();
					String name = field.getName();
					String type = field.getTypeAsString();
					String val = Util.getString(field.getString());
					if (log.isDebugEnabled()) {
						log.debug("Attribute [" + name + "] Type[" + type + "] val[" + val + "].");
					}
					if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {
						String displayName = resolveDisplayName(name);
						if (Util.isNotNullOrEmpty(displayName)) {
							// empty SAP dates are skipped
							if (val.compareTo("0000-00-00") != 0) {
								if (schema.getAttributeNames().contains(displayName)) {
									attrs.put(displayName, val);
									continue;
								}
								if (log.isDebugEnabled()) {
									log.debug("schema does not contain " + displayName + " attribute");
								}
							}
							// A mapped field ends here even when its value is skipped. The "no
							// mapping" message is therefore logged only for names that have no
							// display name.
							continue;
						}
						if (log.isDebugEnabled()) {
							log.debug("Could not find mapping for [" + name + "]");
						}
					}
				}
			}
		}
		// The table is cleared even when it was empty or had no fields, so the next fill starts
		// from an empty table.
		if (outputTable != null) {
			outputTable.clear();
		}
	}

	public void logApplicationNameAndEmployeeId(String id, StringBuilder logMsg) {
		if (log.isTraceEnabled()) {
			log.trace("Application : " + getApplication().getName() + ", Id : " + id + ", message : " + logMsg);
		}
	}

	/**
	 * Build a query condition: the condition, the value and a closing quote.
	 */
	private String createQueryString(String strCondition, String object) {
		StringBuilder strSB = new StringBuilder();
		strSB.append(strCondition);
		strSB.append(object);
		// Only the closing quote is added, so the condition must end with its own opening quote.
		// For example, "PERNR = '" and "123" give "PERNR = '123'".
		strSB.append("'");
		if (log.isDebugEnabled()) {
			log.debug("Data received for string to set condition for query is - " + strCondition + " " + object);
		}
		return strSB.toString();
	}

	public void initializeAttrMapperDisName() {
		_displayNameForSupervisor = ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
		_displayNameForPosition = ATTRIBUTE_MAPPER.getDisplayName("POSITION");
		_dispNameStat2Current = ATTRIBUTE_MAPPER.getDisplayName("STAT2_CURRENT");
		_dispNameStat2Next = ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT");
		_stat2NextStartDate = ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT_START_DATE");
		_attrEffectiveDates = ATTRIBUTE_MAPPER.getDisplayName("EFFECTIVE_DATES");
		_actionType400 = ATTRIBUTE_MAPPER.getDisplayName("Infotype0000");
		_actionType0000JSON = ATTRIBUTE_MAPPER.getDisplayName("Infotype0000JSON");
		_orgTxt = ATTRIBUTE_MAPPER.getDisplayName("ORGTXT");
		_attrSupervisor = ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
		_attrLastName = ATTRIBUTE_MAPPER.getDisplayName("LASTNAME");
		_orgUnit = ATTRIBUTE_MAPPER.getDisplayName("ORG_UNIT");
		_jobTxt = ATTRIBUTE_MAPPER.getDisplayName("JOBTXT");
		_jobId = ATTRIBUTE_MAPPER.getDisplayName("JOB");
		_posTxt = ATTRIBUTE_MAPPER.getDisplayName("POSTXT");
		_posId = ATTRIBUTE_MAPPER.getDisplayName("POSITION");
	}

	/**
	 * Get employee details: org, action, address, personal, communication and
	 * effective-dated data.
	 */
	public boolean employeeDetails(Employee employee, Attributes<String, Object> attrs, JCoDestination destination,
			Schema schema, List<String> allow) {

		// Collects the LastNameChanges array and then the SupervisorChanges array. It is stored
		// only if something was appended.
		StringBuilder jsonString = new StringBuilder();

		try {
			String id = employee.getEmployeeId();

			if (log.isDebugEnabled()) {
				log.debug("Getting other details for employee " + id);
			}

			if (!_isdisableOrgData) {
				// A failed org lookup is the only case that returns false. Any exception below is
				// logged, and true is still returned with whatever attributes were filled so far.
				if (!getOrgData_InternalData(destination, attrs, employee))
					return false;
			}
			getActionData(id, attrs, destination, schema);
			if (!_isdisableAddrsData) {
				getAddressData(employee, attrs, destination, allow);
			}

			// Falls back to the employee's own id when no earlier step set an employee number.
			String employeeId = attrs.getString("Employee Number");
			if (Util.getString(employeeId) == null) {
				attrs.put("Employee Number", id);
			}

			if (!_isdisablePersData) {
				getPersonalInformation(destination, schema, attrs, employee, allow);

				// If attribute _attrEffectiveDates is present in schema of application then getting future changes data of employees
				if (schema.getAttributeDefinition(_attrEffectiveDates) != null) {
					prepareHeader("LastNameChanges", jsonString);
					populateFutureLastNames(destination, id, jsonString);
					// Each last-name entry ends with " ,". The last comma is removed before the
					// array is closed, and the closing " ] , " leaves a separator for the
					// supervisor array.
					if (jsonString.toString().endsWith(",")) {
						jsonString.deleteCharAt(jsonString.length() - 1);
					}
					jsonString.append(" ] , ");
				}
			}

			if (!_isdisableCommData) {
				getCommData(destination, attrs, employee, allow);
			}

			//// ## If Stat2_Current & STAT2_Next is present in the schema then set the values of these attribute
			if (schema.getAttributeDefinition(_dispNameStat2Current) != null) {
				if (Util.nullSafeCaseInsensitiveEq("Active", employee.getStatus())) {
					attrs.put(_dispNameStat2Current, "Active");
				} else {
					attrs.put(_dispNameStat2Current, "Inactive");
				}
			}
			if (schema.getAttributeDefinition(_dispNameStat2Next) != null) {
				if (Util.nullSafeCaseInsensitiveEq("FUTURE", employee.getStatus())) {
					attrs.put(_dispNameStat2Next, "Active");
					attrs.put(_stat2NextStartDate,
							getFormattedDate(employee.getActionStartDate()));
				} else {
					populateStat2Next(destination, schema, attrs, employee, _dispNameStat2Next, _stat2NextStartDate);
				}
			}
			// ## ends here for Stat2_Next

			/// ## Start here to fetch Supervisors ##//
			if (schema.getAttributeDefinition(_displayNameForSupervisor) != null) {
				String position = attrs.getString(_displayNameForPosition);
				if (Util.isNotNullOrEmpty(position)) {
					String supervisor = getSupervisor(destination, id, position, schema);

					if (Util.isNotNullOrEmpty(Util.getString(supervisor))) {
						attrs.put(_displayNameForSupervisor, supervisor);
					}

					/// preparing supervisor JSON in the given format
					jsonString.append(" \"SupervisorChanges\" : [");

					// Entries built since the last reset are used and cached under the position.
					// Later employees on the same position can then reuse them without new entries
					// being built.
					if (null != _supervisorsInJSONFormat) {
						jsonString.append(_supervisorsInJSONFormat);
						if (_supervisorJSONDataCache != null) {
							_supervisorJSONDataCache.put(position, _supervisorsInJSONFormat.toString());
						}
					} else if (!Util.isEmpty(_supervisorJSONDataCache)
							&& _supervisorJSONDataCache.containsKey(position)) {
						String jsonDataSupervisor = _supervisorJSONDataCache.get(position);
						if (log.isDebugEnabled()) {
							log.debug("Used cached copy of supervisor data in JSON format " + jsonDataSupervisor
									+ " for id " + id);
						}
						jsonString.append(jsonDataSupervisor);
					} else if (log.isDebugEnabled()) {
						log.debug("Supervisor data in JSON format not found in cache for id " + id);
					}
					prepareFooter(jsonString);
					// Reset so this employee's entries are not carried into the next employee.
					_supervisorsInJSONFormat = null;
				}
			}
			//## Ends here to fetch Supervisors ##//

			// Setting OrgUnit description
			if (schema.getAttributeDefinition(_orgTxt) != null) {
				String orgId = attrs.getString(_orgUnit);
				if (orgId != null) {
					String description = getFullOrgDescription(destination, orgId);
					if (Util.getString(description) != null) {
						attrs.put(_orgTxt, description);
					}
				}
			}

			// Setting Job description
			if (schema.getAttributeDefinition(_jobTxt) != null) {
				String jobId = attrs.getString(_jobId);
				if (jobId != null) {
					String description = getFullJobDescription(destination, jobId);
					if (Util.getString(description) != null) {
						attrs.put(_jobTxt, description);
					}
				}
			}

			// Setting Position description
			if (schema.getAttributeDefinition(_posTxt) != null) {
				String positionId = attrs.getString(_posId);
				if (positionId != null) {
					String description = getFullPositionDescription(destination, positionId);
					if (Util.getString(description) != null) {
						attrs.put(_posTxt, description);
					}
				}
			}

			if (Util.isNotNullOrEmpty(jsonString.toString())) {
				if (log.isDebugEnabled()) {
					StringBuilder logMessage = new StringBuilder("Effective data for employee ");
					logMessage.append(id);
					logMessage.append(" is: ");
					logMessage.append(jsonString.toString());
					log.debug(logMessage);
				}
				// The builder itself is stored, not a String copy.
				attrs.put(_attrEffectiveDates, jsonString);
			}
		}

		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found while getting details for employee " + employee.getEmployeeId()
						+ "Exception: " + e);
			}
		}

		return true;
	}
	
	/**
	 * Returns the supervisors whose start date has been reached and records
	 * every supervisor in the effective date JSON.
	 */
	public List<String> populateFutureDataManagerForSSModel(List<String> supervisorList) throws ConnectorException {
		List<String> listOfSuperVisor = new ArrayList<>();
		try {
			if (!Util.isEmpty(supervisorList)) {
			    for (String supervisors : supervisorList) {

			        // Splitting supervisor details to get start date and id details
					String[] supervisorDetails = supervisors.split("#");
			        // Each entry must be "id#startDate". An entry without '#' throws, and that
			        // ends the whole call with a ConnectorException.
			        String supervisor = supervisorDetails[0].trim();
			        String startDate = supervisorDetails[1].trim();
			        
			        // supervisors whose start date has been reached are returned
					if (Util.isNotNullOrEmpty(startDate)) {
						Date beginDate = _dateFormatter.parse(startDate);
						// The server date must be set before this call. A start date equal to the
						// server date counts as reached.
						if (_serverDate.after(beginDate) ||  _serverDate.equals(beginDate)) {
							listOfSuperVisor.add(supervisor);
						}
					}
					// Every supervisor is recorded, including those whose start date lies in the
					// future. Entries with an empty date are dropped inside the called method.
					populateSupervisorForFutureData(supervisor, startDate);
			    }
			    
			}
			return listOfSuperVisor;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while populating future data manager : " + e);
			}
			throw new ConnectorException("Getting exception while populating future data manager : " + e);
		}
	}
	
	/**
	 * Prepare effective date JSON for supervisor
	 */
	public void populateSupervisorForFutureData(String supervisor, String startDate) {
		try {
			if (Util.isNotNullOrEmpty(supervisor) && Util.isNotNullOrEmpty(startDate)) {
				// Created lazily, so it stays null when no supervisor had both an id and a start
				// date. Each entry ends with " ,", the same as the last-name entries.
				if (null == _supervisorsInJSONFormat) {
					_supervisorsInJSONFormat = new StringBuilder();
				}
				_supervisorsInJSONFormat.append("{ \"EffectiveDate\" : \"");
				_supervisorsInJSONFormat.append(getFormattedDate(startDate));
				_supervisorsInJSONFormat.append("\" , \"");
				_supervisorsInJSONFormat.append(_attrSupervisor);
				_supervisorsInJSONFormat.append("\" :\"");
				_supervisorsInJSONFormat.append(supervisor.trim());
				_supervisorsInJSONFormat.append("\" } ,");
                
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while populating managers. Exception : " + e);
			}
		}
	}
	
	/**
	 * Used to get future date data of Last Name
	 * @param destination
	 * @param id
	 * @param jsonString
	 */
	public void populateFutureLastNames(JCoDestination destination, String id, StringBuilder jsonString) {
		
		List<String> fields = new ArrayList<>();
		List<String> options = new ArrayList<>();

		fields.add("NACHN");
		fields.add("BEGDA");

		options.add(createQueryString("PERNR = '", id.trim()));

		try {
			// Each row comes back as "lastName#beginDate", in the order the fields were added
			// above.
			List<String> recordList = querySAPTable(destination, "PA0002", options, fields, "DATA", "#");
			if (!Util.isEmpty(recordList)) {
				for (String record: recordList) {
					// A row with fewer than two fields throws. The catch below keeps the entries
					// already appended and skips the rest.
					String[] recordDetails = record.split("#");
					String lastName = recordDetails[0];
					String beginDate = recordDetails[1];

					jsonString.append("{ \"EffectiveDate\" : \"");
					jsonString.append(getFormattedDate(beginDate));
					jsonString.append("\" , \"");
					jsonString.append(_attrLastName);
					jsonString.append("\" :\"");
					jsonString.append(lastName.trim());
					jsonString.append("\" } ,");
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found while getting last names changes. Exception: " + e);
			}
		}
	}
	
	/**
	 * Set the next status and its start date from the first status entry
	 * that starts after the server date.
	 */
	public void populateStat2Next(JCoDestination destination, Schema schema, Attributes<String, Object> attrs,
			Employee employee, String dispNameStat2Next, String stat2NextStartDate) throws ConnectorException {
		String id = employee.getEmployeeId();
		StringBuilder logmsg = new StringBuilder("Building STAT2Next data");
		logApplicationNameAndEmployeeId(id, logmsg);

		// The action end date is the lower bound, so only status rows that begin after it are
		// fetched.
		String futureActionStartDate = employee.getActionEndDate();

		List<String> stat2nxtFields = new ArrayList<>();
		List<String> stat2nxtQuery = new ArrayList<>();
		stat2nxtFields.add("STAT2");
		stat2nxtFields.add("BEGDA");

		stat2nxtQuery.add(createQueryString("PERNR = '", id));
		stat2nxtQuery.add(createQueryString("BEGDA > '", futureActionStartDate));

		// getting Stat2_Next data
		List<String> stat2NextInfoDetailsResult = querySAPTable(destination, "PA0000", stat2nxtQuery, stat2nxtFields,
				"DATA", "#");

		if (!Util.isEmpty(stat2NextInfoDetailsResult)) {
			if (log.isDebugEnabled())
				log.debug("Data received for Stat2Next is " + stat2NextInfoDetailsResult);

			for (String stat2nextInfoRow : stat2NextInfoDetailsResult) {
				String[] stat2NextArray = stat2nextInfoRow.split("#");
				// Rows that do not split into exactly status and date are ignored.
				if (stat2NextArray.length == 2) {
					String stat2Next = stat2NextArray[0];
					String stat2NextStartDt = stat2NextArray[1];

					try {
						Date startDate = _dateFormatter.parse(stat2NextStartDt);
						// The start date must be strictly after the server date. The order of the
						// query result decides which entry is taken.
						if (startDate.after(_serverDate)) {
							// Status "3" maps to Active; every other status maps to Inactive.
							if (Util.nullSafeCaseInsensitiveEq(stat2Next, "3")) {
								attrs.put(dispNameStat2Next, "Active");
							}

							else {
								attrs.put(dispNameStat2Next, "Inactive");
							}

							attrs.put(stat2NextStartDate, getFormattedDate(stat2NextStartDt));
							// Only the first entry starting after the server date is used
							break;
						}
					} catch (ParseException e) {
						if (log.isDebugEnabled()) {
							log.debug("Exception for Stat2Next start dates recived start date value   "
									+ stat2NextInfoDetailsResult);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Initialize server date, BAPI handles, intervals, offsets and option values.
	 */
	public void initializeAllAttributes(JCoDestination destination) throws ConnectorException {
		// The first destination is kept, and later calls do not replace it.
		if (null == _destination) {
			_destination = destination;
		}

		// Must run first, because both offset calculations below count days from the server date.
		initializeServerDate(destination);
		initializeAllBapiHandles(destination);
		getLowInterval(destination);
		getHighInterval(destination);
		initializeTerminationOffset();
		initializeOffset();
		initializeOptionValues();
		if (log.isDebugEnabled()) {
			log.debug("Initialized all attributes and values for application " + _applicationName);
		}
	}

	/**
	 * Modify the value of _terminationOffset according to the
	 * _includeTerminate flag
	 */
	public void modifyTermOffset() {
		// When terminated employees are included, an empty offset becomes "-1", meaning all
		// terminated employees. When they are excluded, any configured offset is overridden with
		// "0".
		if (_includeTerminate) {
			if (Util.isNullOrEmpty(_terminationOffset)) {
				_terminationOffset = "-1"; // Default value
			}
		} else {
			_terminationOffset = "0"; // Disregard Termination
		}
	}

	/**
	 * Method for finding the termination date for today for connecting
	 * terminated employees
	 */
	public void initializeTerminationOffset() throws ConnectorException {
		try {
			if (Util.isNotNullOrEmpty(_terminationOffset)) {

				if (log.isDebugEnabled()) {
					log.debug("Termination offset received from the application " + _applicationName + " is: '"
							+ _terminationOffset + "'");
				}

				/*
				 * Take into consideration negative offsets
				 */
				if (_terminationOffset.equals("-1")) {
					_getAllTerminatedFlag = true;
				} else if (!_terminationOffset.equals("0")) {
					int terminationOffsetNumber = Util.atoi(_terminationOffset);
					if (log.isDebugEnabled()) {
						log.debug("Termination offset in the form of integer '" + _terminationOffset
								+ "' for application: " + _applicationName);
					}
					if (terminationOffsetNumber <= 0) {
						throw new ConnectorException(
								"Provide proper value for terminationOffset '" + _terminationOffset + "'");
					}

					// Calendar arithmetic handles month and year rollover. For example, an offset
					// of 30 from the 10th of a month lands in the previous month.
					Calendar cal = Calendar.getInstance();
					cal.setTime(_serverDate);
					cal.add(Calendar.DATE, -terminationOffsetNumber);
					Date effectiveDate = cal.getTime();
					_dateForRangeTermination = _dateFormatter.format(effectiveDate);
					_getAllTerminatedFlag = true;
					if (log.isDebugEnabled()) {
						log.debug("Termination Date calculated from offset is: " + _dateForRangeTermination
								+ " for application: " + _applicationName);
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Termination offset is not present in the application " + _applicationName);
				}
			}
			return;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Initialization of Termination offset failed for application " + _applicationName
						+ " Exception: " + e);
			}
			// This catch also wraps the ConnectorException thrown above, so its message appears
			// nested.
			throw new ConnectorException("Initialization of Termination offset failed for application "
					+ _applicationName + " Exception: " + e.getMessage());
		}
	}

	/**
	 * Compute the future hiring date range from the future offset.
	 */
	public void initializeOffset() throws ConnectorException {
		try {

			// When the offset is empty it is set to "30", but the branch below does not run in
			// this call. The future hiring range date therefore stays unset and the flag is left
			// unchanged.
			if (Util.isNullOrEmpty(_futureOffset)) {
				if (log.isDebugEnabled()) {
					log.debug("Future hiring offset is not present in the application " + _applicationName
							+ " , so modifing it to default value 30 ");
				}
				_futureOffset = "30"; // Default value
			}
			 else
				if (Util.isNotNullOrEmpty(_futureOffset)) {

					if (log.isDebugEnabled()) {
						log.debug("Future hiring offset received from the application " + _applicationName + " is: '"
								+ _futureOffset + "'");
					}

					// "-1" selects all future hires, and "0" leaves the range unset. A positive N
					// sets the range to N days after the server date; for example, 30 gives the
					// date 30 days ahead.
					if (_futureOffset.equals("-1")) {
						_getAllFutureHired = true;
					} else if (!_futureOffset.equals("0")) {
						int offsetRangeNumber = Util.atoi(_futureOffset);
						if (log.isDebugEnabled()) {
							log.debug("Future hiring offset is in the form of integer '" + _futureOffset
									+ "' for application: " + _applicationName);
						}
						if (offsetRangeNumber <= 0) {
							throw new ConnectorException("Provide proper value for offset '" + _futureOffset + "'");
						}

						Calendar cal = Calendar.getInstance();
						cal.setTime(_serverDate);
						cal.add(Calendar.DATE, offsetRangeNumber);
						Date effectiveDate = cal.getTime();
						_dateForRangeFutureHiring = _dateFormatter.format(effectiveDate);
						_getAllFutureHired = true;
						if (log.isDebugEnabled()) {
							log.debug("Future hiring Date calculated from offset is: " + _dateForRangeFutureHiring
									+ " for application: " + _applicationName);
						}
					}
				}
			return;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Initialization of future hiring offset failed for application " + _applicationName
						+ " Exception: " + e);
			}
			throw new ConnectorException("Initialization of future hiring offset failed for application "
					+ _applicationName + " Exception: " + e.getMessage());
		}
	}

}
