package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.Util;

public class SAPHRInternalConnector extends SAPInternalConnector {
	private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
	/**
	 * SimpleDateFormat is not thread-safe, so these per-instance formatters must not be used by
	 * several threads at once. This one handles the compact table format, e.g. "20240131".
	 */
	private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Used for the dashed format that BAPI date fields return, e.g. "2024-01-31". fillAttribute
	 * also uses it to rewrite GBDAT into this form.
	 */
	private final DateFormat _serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPHRConnector.HRAttributeMapper();
	private String _applicationName;
	
	private Date _serverDate; 
	public HashMap<String,String> _tableColumnAttributeMap;
	
	private String _dateForAggregationBapi = null;
	private List<String> _supportedActionList;

	private boolean _isdisableCmpnyData = false;
	
	public JCoFunction _get_data_function = null; // BAPI_EMPLOYEE_GETDATA
	public JCoFunction _get_addrs_function = null; // BAPI_ADDRESSEMPGETDETAILEDLIST
	public JCoFunction _get_perns_data_getlist_function = null; // BAPI_PERSDATA_GETLIST
	public JCoFunction _get_perns_data_getdetail_function = null; // BAPI_PERSDATA_GETDETAIL
	public JCoFunction _get_comm_detail = null;
	public JCoFunction _read_table = null; // RFC_READ_TABLE
	public JCoFunction _get_cmpny_detail = null; // BAPI_COMPANYCODE_GETDETAIL

	public Date _intervalLow = null;
	public Date _intervalHigh = null;

	private String _actionType400 = null;
	private String _actionType0000JSON = null;
	
	/**
	 * toString yields the STAT2 code. ACTIVE and FUTURE both map to "3", so the code alone cannot
	 * tell them apart. Compare the constants instead.
	 */
	enum EmploymentStatus {
		ACTIVE("3"),
		INACTIVE("1"),
		WITHDRAWN("0"),
		RETIREE("2"),
		FUTURE("3");
		
		public String stat2Code;
		EmploymentStatus(String code) {
			stat2Code=code;
	    }
		
        @Override 
        public String toString() { 
            return String.valueOf(stat2Code); 
        } 
	}
	
	
	/**
	 * These handles are shared by every employee that this instance processes. Each reader sets
	 * its own import values before it executes, so a handle carries no per-employee state from one
	 * call to the next.
	 */
	public void initializeAllBapiHandles(JCoDestination destination) throws ConnectorException {
		_get_data_function = getFunction(destination, "BAPI_EMPLOYEE_GETDATA");
		_get_addrs_function = getFunction(destination, "BAPI_ADDRESSEMPGETDETAILEDLIST");
		_get_perns_data_getlist_function = getFunction(destination, "BAPI_PERSDATA_GETLIST");
		_get_perns_data_getdetail_function = getFunction(destination, "BAPI_PERSDATA_GETDETAIL");
		_get_comm_detail = getFunction(destination, "BAPI_EMPLCOMM_GETDETAILEDLIST");
		_read_table = getFunction(destination, "RFC_READ_TABLE");
		_get_cmpny_detail = getFunction(destination, "BAPI_COMPANYCODE_GETDETAIL");
	}

	public void cleanAllBapiHandles() throws ConnectorException {
		_get_data_function = null;
		_get_addrs_function = null;
		_get_perns_data_getlist_function = null;
		_get_perns_data_getdetail_function = null;
		_get_comm_detail = null;
		_read_table = null;
	}

	/**
	 * Reads the PA0001 row valid on todayDate, given as yyyyMMdd, and copies its columns into
	 * attrs. Any failure is logged and swallowed, so attrs may be left partly filled.
	 */
	public void getOrgUnitDetail(String employeeId, Attributes<String,Object> attrs, String todayDate, 
			JCoDestination destination) {
		List<String> orgUnitField = new ArrayList<String>();
		List<String> options = new ArrayList<String>();
		String latestRecord = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Reading table PA0001 for employee " + employeeId);
			}
	
			// Keep this order. fillAttribute pairs the i-th '#'-separated value with the i-th
			// field name, so reordering here shifts every value to the wrong attribute.
			orgUnitField.add("ORGEH");
			orgUnitField.add("VDSK1");
			orgUnitField.add("ABKRS");
			orgUnitField.add("SACHA");
			orgUnitField.add("SACHP");
			orgUnitField.add("WERKS");
			orgUnitField.add("PLANS");
			orgUnitField.add("GSBER");
			orgUnitField.add("BUKRS");
			orgUnitField.add("KOSTL");
			orgUnitField.add("PERSG");
			orgUnitField.add("PERSK");
			orgUnitField.add("STELL");
			orgUnitField.add("JUPER");
			orgUnitField.add("ENAME");
			orgUnitField.add("BTRTL");
			orgUnitField.add("ANSVH");
			orgUnitField.add("SACHZ");
			orgUnitField.add("SBMOD");
			orgUnitField.add("KOKRS");

			//Add Validity Begin and Validity End date
			orgUnitField.add("BEGDA");
			orgUnitField.add("ENDDA");
			orgUnitField.add("PERNR");
			
			// Together these three conditions select only rows whose validity period covers
			// todayDate.
			options.add(createQueryString("PERNR = '", employeeId));
			options.add(createQueryString("BEGDA <= '", todayDate));
			options.add(createQueryString("ENDDA >= '", todayDate));
	
			if (!Util.isEmpty(orgUnitField) && !Util.isEmpty(options)) {
				StopWatch sw = null;
				if (log.isDebugEnabled()) {
					log.debug("Option map set for table PA0001 is " + options.toString());
					sw = new StopWatch();
					sw.start();
				}
	
				// The stopwatch exists only when debug logging is on. It is read again only under
				// the same check.
				List<String> personalRecordList = querySAPTable(destination, "PA0001", options, orgUnitField, "DATA", "#");
				if (log.isDebugEnabled()) {
					sw.stop();
					log.debug("Time taken to get oraganization record is " + sw.getTime() + " MilliSeconds");
				}
	
				if (!Util.isEmpty(personalRecordList)) {
					latestRecord = getLatestRecord(personalRecordList);
					fillAttribute(attrs, latestRecord, orgUnitField, destination);
				}
	
				orgUnitField.clear();
				options.clear();
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found in getting organizational record for " + employeeId + ": Exception " + e.getMessage() + " for Application " + _applicationName);
			}
		}
	}

	public void getActionData(String id, Attributes<String,Object> attrs, JCoDestination destination, Schema schema) {
		try {
			StringBuilder logmsg = new StringBuilder("Building ActionData");
			logApplicationNameAndEmployeeId(id, logmsg);
			populateActionMaps(destination, id);
			// Each action attribute is computed only if the schema defines it. The final flag
			// selects the second representation.
			if (schema.getAttributeDefinition(_actionType400) != null) {
				attrs.put(_actionType400, getActionDetailsOfUser(destination, id, _supportedActionList, false));
			}
			if (schema.getAttributeDefinition(_actionType0000JSON) != null) {
				attrs.put(_actionType0000JSON, getActionDetailsOfUser(destination, id, _supportedActionList, true));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found while getting Action data for identity " + id + ". Exception: " + e);
			}
		}
	}

	public void getAddressData(Employee employee, Attributes<String,Object> attrs, JCoDestination destination, List<String> allow) {
		try {
			StringBuilder logmsg = new StringBuilder("Building Address Data");
			String id = employee.getEmployeeId();
			logApplicationNameAndEmployeeId(id, logmsg);
			// The table is cleared after reading, so the next employee does not see rows left on
			// the shared handle. Any failure is logged, not thrown.
			_get_addrs_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);
			setIntervals(_get_addrs_function, employee);
			executeAndComputeTime(destination, _get_addrs_function, false, allow);

			JCoTable addressTable = _get_addrs_function.getTableParameterList().getTable("ADDRESS");
			if (!addressTable.isEmpty()){
				//put address values in attributes
				Attributes<String,Object> addressAttrs = buildAttributesFromTable(addressTable);
				if (!Util.isEmpty(addressAttrs)) {
					attrs.putAll(addressAttrs);
				} 
			}
			addressTable.clear();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while reading address data for employee "+employee+". Exception: "+e.getMessage());
			}
		}

	}

	public void getCompanyData(String companyCode, Attributes<String,Object> attrs, JCoDestination destination) {
		try {
			StringBuilder logmsg = new StringBuilder("Building company Data for "+companyCode);
			logApplicationNameAndEmployeeId(companyCode, logmsg);			
			// The company code is stored before the BAPI call, so it is kept even when the name
			// lookup fails. The name is added only if it is non-empty.
			attrs.put(_tableColumnAttributeMap.get("BUKRS"), companyCode);
			// Build company name if possible
			_get_cmpny_detail.getImportParameterList().setValue("COMPANYCODEID", companyCode);
			executeAndComputeTime(destination, _get_cmpny_detail, true, null);
			JCoStructure companyTableStructure = getStructure(_get_cmpny_detail, "COMPANYCODE_DETAIL", false);			
			if (companyTableStructure != null) {
				String companyName = companyTableStructure.getString("COMP_NAME");
				if (Util.isNotNullOrEmpty(companyName)) {
					attrs.put(_tableColumnAttributeMap.get("COMP_NAME"), companyName);
				} 
			}
			companyTableStructure.clear();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while reading company data for companyCode "+companyCode+". Exception: "+e.getMessage());
			}
		}
	}

	/**
	 * String.split drops trailing empty strings. For example, "A#B##" gives two values, so fields
	 * beyond the last non-empty column are never visited. If a GBDAT parse fails, processing stops
	 * there, and attributes already put stay in attrs.
	 */
	public void fillAttribute(Attributes<String,Object> attrs, String latestRecord, List<String> fields, JCoDestination destination) {
		String[] recordsArray = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Filling table attribute for application " + _applicationName);
			}
			if (Util.isNotNullOrEmpty(latestRecord)) {
				recordsArray = latestRecord.split("#");
				int recordLength = recordsArray.length;
				
				for (int i = 0; i < recordLength; i++) {
					String key = fields.get(i);
					String value = recordsArray[i];
					
					// Converts the birth date from table form to server form, e.g. "19800315"
					// becomes "1980-03-15".
					if (key.equals("GBDAT")) {
						Date birthDate = null;						
						birthDate = _dateFormatter.parse(value);
						value= _serverDateFormatter.format(birthDate);
					}
					
					if(Util.isNotNullOrEmpty(key) && Util.isNotNullOrEmpty(value)){
						if (log.isDebugEnabled()) {
							log.debug("Key : " + key + " and Value : " + value);
						}
						
						// When company lookup is enabled, BUKRS is not put directly.
						// getCompanyData stores the code and the company name itself.
						if (key.equals("BUKRS") && !_isdisableCmpnyData) {
							getCompanyData(value, attrs, destination);
						} else if (key.equals("PERNR")) {
							// PERNR is stored under the PERID attribute
							attrs.put(_tableColumnAttributeMap.get("PERID"), value.trim());					    
						} else {						
							attrs.put(_tableColumnAttributeMap.get(key), value.trim());
						}
					}
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Parsing the latest record : " + latestRecord + " cause exception :" + e.getMessage());
			}
		}
	}

	/**
	 * The first record seeds the choice. Each later record's date is its last '#'-separated field,
	 * parsed as yyyyMMdd. If a parse fails, the loop stops and whatever record was chosen so far
	 * is returned. An empty list gives null.
	 */
	public String getLatestRecord(List<String> recordList) {

		String latestRecord = null;
		String date = null;
		String tempDate = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("Record list is " + recordList);
			}
			for (String record : recordList) {

				tempDate = getDateFromRecord(record);

				if (null == date) {
					latestRecord = record;
					date = tempDate;
					continue;
				}

				Date currentDate = _dateFormatter.parse(date);
				Date changedDate = _dateFormatter.parse(tempDate);

				if (changedDate.compareTo(currentDate) < 0) {
					latestRecord = record;
					date = tempDate;
				}

			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception in getting latest record " + e.getMessage());
			}
		}
		return latestRecord;
	}

	public String getDateFromRecord(String record) {
		String dateOfRecord = null;
		String[] recordArray = null;

		try {

			if (Util.isNotNullOrEmpty(record)) {
				recordArray = record.split("#");
				int size = recordArray.length;
				dateOfRecord = recordArray[size - 1];
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception for finding date in record " + record +". Exception: "+e.getMessage());
			}
		}
		return dateOfRecord;
	}
		
		
	/**
	 * Makes two BAPI calls. The first, GETLIST, supplies the validity window for the second,
	 * GETDETAIL. Only the first PERSONALDATAKEY row is read. If that table is empty, both dates
	 * stay null and are passed as null.
	 */
	private void getPersonalInformation(JCoDestination destination,
			Schema schema, Attributes<String,Object> attrs, Employee employee, List<String> allow) throws ConnectorException, JCoException {
		
		StringBuilder logmsg = new StringBuilder("Building Personal Information");
		String id = employee.getEmployeeId();
		logApplicationNameAndEmployeeId(id, logmsg);
			
		_get_perns_data_getlist_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);

		Date start = null;
		Date end = null;
		String validStart = null;
		String validEnd = null;

		setIntervals(_get_perns_data_getlist_function, employee);
		executeAndComputeTime(destination, _get_perns_data_getlist_function, false, allow);
		JCoTable getPersTable = _get_perns_data_getlist_function.getTableParameterList().getTable("PERSONALDATAKEY");

		try {
			if (!getPersTable.isEmpty()) {
				JCoRecordFieldIterator fields = getPersTable.getRecordFieldIterator();
				getPersTable.firstRow();
				if (fields != null) {
					while (fields.hasNextField()) {
						JCoRecordField field = fields.nextRecordField();
						if (Util.nullSafeCaseInsensitiveEq("VALIDBEGIN", field.getName())) {
							validStart = Util.getString(field.getString());
						}
						if (Util.nullSafeCaseInsensitiveEq("VALIDEND", field.getName())) {
							validEnd = Util.getString(field.getString());
						}
					}
				}
			}
			
			if (Util.isNotNullOrEmpty(validStart)) {
				start = _serverDateFormatter.parse(validStart);
			}
			if (Util.isNotNullOrEmpty(validEnd)) {
				end = _serverDateFormatter.parse(validEnd);
			}
		} catch (Exception e) {
			// A bad date from SAP ends this employee's personal data with a ConnectorException
			// rather than a silently wrong window.
			throw new ConnectorException("Exception in parsing validStart : "+validStart+" and validEnd : "+validEnd+" from table PERSONALDATAKEY for BAPI_PERSDATA_GETLIST " + e);
		}
		getPersTable.clear();
		
		_get_perns_data_getdetail_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);
		List<String> attrNames = schema.getAttributeInternalOrNames();
		JCoParameterList personDataParameters = _get_perns_data_getdetail_function.getExportParameterList();
		JCoParameterFieldIterator it = null;
		if (personDataParameters != null) {
			it = personDataParameters.getParameterFieldIterator();
			if (it != null) {
				while (it.hasNextField()) {
					JCoParameterField field = it.nextParameterField();
					if (field != null) {
						String nameString = field.getName(); 
						// Only pass export fields to the BAPI call that we need.
						if (!attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName(nameString))) {
							// The deactivation stays on the shared handle. Fields missing from the
							// schema therefore remain off for later employees too.
							_get_perns_data_getdetail_function.getExportParameterList().setActive(nameString, false);	
						}
					}
				}
			}
		}
		
		_get_perns_data_getdetail_function.getImportParameterList().setValue("VALIDITYBEGIN", start);
		_get_perns_data_getdetail_function.getImportParameterList().setValue("VALIDITYEND", end);
		executeAndComputeTime(destination, _get_perns_data_getdetail_function, false, allow);
        it = personDataParameters.getParameterFieldIterator();
        if (it != null) {
    		while (it.hasNextField()) {
				JCoParameterField field = it.nextParameterField();
				
				if (field != null) {
					String value = field.getString(); 
					// Skip empty SAP dates (0000-00-00).
					if (Util.nullSafeEq(value, "0000-00-00")){
						continue;
					}
					attrs.put(ATTRIBUTE_MAPPER.getDisplayName(field.getName()), value);  
				}
    		}
        }
        personDataParameters.clear();
	}

	/**
	 * Returns false only when the BAPI reports informational code PG251 or PG252, meaning no
	 * organization data. The caller should then skip the employee. Returns true in every other
	 * case.
	 */
	private boolean getOrgData_InternalData(JCoDestination destination, Attributes<String,Object> attrs, Employee employee) throws ConnectorException {
		
		String id = employee.getEmployeeId();
		_get_data_function.getImportParameterList().setValue("EMPLOYEE_ID", id);
		
		StringBuilder logmsg = new StringBuilder("Building organization data");
		logApplicationNameAndEmployeeId(id, logmsg);

		EmploymentStatus empstatus = employee.getStatusCode();

		// These statuses bypass BAPI_EMPLOYEE_GETDATA and read PA0001 as of the server date
		// instead.
		if (empstatus.equals(EmploymentStatus.INACTIVE) || empstatus.equals(EmploymentStatus.RETIREE) || empstatus.equals(EmploymentStatus.WITHDRAWN)) {
			// Inactive, retired and withdrawn employees are read from table PA0001
			StringBuilder logmssg = new StringBuilder("Building organization data with table read");
			logApplicationNameAndEmployeeId(id, logmssg);
			String todayDate = _dateFormatter.format(_serverDate);
			getOrgUnitDetail(id, attrs, todayDate, destination);
		} else {			
			// Future employees are read as of their action start date
			if (Util.nullSafeEq(employee.getStatus(), "FUTURE")) {
				_get_data_function.getImportParameterList().setValue("DATE", employee.getActionStartDate());
				if (log.isDebugEnabled()) {
					log.debug("Date used for executing the BAPI "+_get_data_function.getName()+" is: " + employee.getActionStartDate() + employee.toString());
				}
			} else {
				_get_data_function.getImportParameterList().setValue("DATE", _dateForAggregationBapi);
				if (log.isDebugEnabled()) {
					log.debug("Date used for executing the BAPI "+_get_data_function.getName()+" is: " + _dateForAggregationBapi + employee.toString());
				}
			}
			
			JCoParameterList exportParameters = _get_data_function.getTableParameterList();
			if (exportParameters == null) {
				exportParameters.setActive("PERSONAL_DATA", false);
				exportParameters.setActive("INTERNAL_CONTROL", false);
				exportParameters.setActive("COMMUNICATION", false);
				exportParameters.setActive("ARCHIVELINK", false);
			}
			exportParameters.clear();
			
			//Make call to BAPI
			try {
				executeAndComputeTime(destination, _get_data_function, true, null);
				JCoStructure returnStructure = getStructure(_get_data_function, "RETURN", false);
				String returnType = returnStructure.getString("TYPE");
				if (returnType.compareTo("I") == 0) {
					String code = returnStructure.getString("CODE");				
					if (Util.nullSafeEq(code, "PG251") || Util.nullSafeEq(code, "PG252")) { 
						StringBuilder msg = new StringBuilder("No organization data set so employee is skipped");
						logApplicationNameAndEmployeeId(id, msg);
						// Skip this employee, no more work to do.
						return false;
					}				
				}
				returnStructure.clear();
			} catch (JCoException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error Executing["+_get_data_function.getName()+"] for application: " + _applicationName + " Exception: " + e + employee.toString());
				}
				throw new ConnectorException("Error Executing["+_get_data_function.getName()+"] for application: " + _applicationName + " Exception: " + e.getMessage());
			}
			
			// table org_assignment
			StringBuilder logmssg = new StringBuilder("Building organization data with ORG_ASSIGNMENT");
			logApplicationNameAndEmployeeId(id, logmssg);

			JCoTable orgTable = _get_data_function.getTableParameterList().getTable("ORG_ASSIGNMENT");
			if (!orgTable.isEmpty()){
				//put values in attributes
				Attributes<String,Object> orgAttrs = buildAttributesFromTable(orgTable);
				if (!Util.isEmpty(orgAttrs)) {

					// The company name is resolved into orgAttrs before the merge, so it reaches
					// attrs along with the organization values.
					if (orgAttrs.get(_tableColumnAttributeMap.get("BUKRS"))!=null && !_isdisableCmpnyData) {
						getCompanyData(orgAttrs.get(_tableColumnAttributeMap.get("BUKRS")).toString(), orgAttrs, destination);
					}

					attrs.putAll(orgAttrs);
				}
			}
			orgTable.clear();
		}
		return true;
	}
	
	/**
	 * A FUTURE employee uses its own action window, but only when both the start and end dates are
	 * present. Otherwise the connector-wide interval applies, and either bound may be null.
	 */
	private void setIntervals(JCoFunction function,	Employee employee) throws ConnectorException {
		Object intervalLow = this._intervalLow;
		Object intervalHigh = this._intervalHigh;
		
		if (Util.nullSafeEq(employee.getStatus(), "FUTURE") && Util.isNotNullOrEmpty(employee.getActionStartDate()) && Util.isNotNullOrEmpty(employee.getActionEndDate())){
			intervalLow = employee.getActionStartDate();
			intervalHigh = employee.getActionEndDate();
		} 
		function.getImportParameterList().setValue("TIMEINTERVALHIGH", intervalHigh);
		function.getImportParameterList().setValue("TIMEINTERVALLOW", intervalLow);
        if (log.isDebugEnabled()) {
			log.debug("Executing BAPI "+function.getName()+" with interval:" + intervalLow + " - " + intervalHigh + employee.toString());
		}
	}

}
