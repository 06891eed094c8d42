/*
 * Reads person accounts from an HR database over JDBC and writes back two attributes, email and
 * work telephone. Reads come in through iterateObjects or getObject. The nested iterator loads
 * every person ID active today and then builds one object per ID. Both paths build objects with
 * populateObject, which falls back to personal data alone when no full assignment row joins,
 * unless _aggregateMode is set. Writes run provision, handleObjectRequest, modify and
 * setUserAttributes, which hands off to updateEmailDetails or updateWorkTelephone; each runs an
 * anonymous PL/SQL block. getObject and iterateObjects refresh _aggregateMode from configuration
 * before populateObject reads it.
 */
package branobex.connector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.jdbc.OracleConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Application.Feature;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

public class OracleAppsHRMSConnector extends JDBCConnector
{
	private static Log log = LogFactory.getLog(OracleAppsHRMSConnector.class); 

	/**
	 * Parses the eight-digit year-month-day strings that the queries produce with to_char. One
	 * instance serves every checkDateFormat call on this connector.
	 */
	private java.text.SimpleDateFormat _dateformatter;
	/**
	 * Output form for START_DATE, END_DATE and DATE_OF_BIRTH: two-digit day, month abbreviation in
	 * the default locale, then four-digit year, joined by hyphens.
	 */
	private java.text.SimpleDateFormat _displayDateformatter;
	
	// Schema Parameters/attribute
	private static final String ATTR_FULL_NAME = "FULL_NAME";
	/**
	 * Each name from FULL_NAME through ASSIGNMENT_STATUS also appears as a column or alias in
	 * populateObject's select list. getPersonalData selects only the personal subset.
	 */
	private static final String ATTR_EMPLOYEE_NUMBER = "EMPLOYEE_NUMBER";
	private static final String ATTR_PERSON_ID = "PERSON_ID";
	private static final String ATTR_START_DATE = "START_DATE";
	private static final String ATTR_END_DATE = "END_DATE";
	private static final String ATTR_GENDER = "GENDER";
	private static final String ATTR_EMAIL_ADDRESS = "EMAIL_ADDRESS";
	private static final String ATTR_MARITAL_STATUS = "MARITAL_STATUS";
	private static final String ATTR_DATE_OF_BIRTH = "DATE_OF_BIRTH";
	private static final String ATTR_SUPERVISOR_ID = "SUPERVISOR_ID";
	private static final String ATTR_SUPERVISOR = "SUPERVISOR";
	private static final String ATTR_POSITION = "POSITION";
	private static final String ATTR_ORGANIZATION = "ORGANIZATION";
	private static final String ATTR_PERSON_TYPE = "PERSON_TYPE";
	private static final String ATTR_BUSINESS_GROUP = "BUSINESS_GROUP";
	private static final String ATTR_JOB = "JOB";
	private static final String ATTR_ASSIGNMENT_STATUS = "ASSIGNMENT_STATUS";
	/**
	 * Not part of the default schema. populateObject adds it to the object after building it, and
	 * setUserAttributes routes it to updateWorkTelephone.
	 */
	private static final String ATTR_WORK_TELEPHONE = "WORK_TELEPHONE";
	
	/**
	 * Date-track modes whose names are bound as text to the update-mode parameter of the
	 * person-update block. updateEmailDetails chooses among CORRECTION, UPDATE and
	 * UPDATE_CHANGE_INSERT.
	 */
	enum UpdateModes
    {
        CORRECTION, UPDATE, UPDATE_CHANGE_INSERT, UPDATE_OVERRIDE;
    }
	
	/**
	 * Constants
	 */
	private static final String PHONE_TYPE = "W1";//Means work telephone
	/**
	 * A property to indicate that we should retrieve all the active assignment
	 * details each person has, including all person specific and organization
	 * data (such as supervisor information) OR retrieve only those persons who
	 * have an active organization assignment and ignore the persons (e.g.-
	 * administrative users or accounts) who have no (or terminated)
	 * organization assignments. Set this to true if you want to aggregate only
	 * those person who have active organization assignments.
	 */
	public boolean _aggregateMode=false;

	/**
	 * Both formatters are created per connector and are used together by checkDateFormat.
	 */
	public OracleAppsHRMSConnector(Application application) {
		super(application);
		_dateformatter = new SimpleDateFormat("yyyyMMdd");
		_displayDateformatter = new SimpleDateFormat("dd-MMM-yyyy");
	}

	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		Connection connection = null;
		try {
			// The test passes only if a connection can be opened with the account schema's
			// settings; nothing is queried.
			Schema schema = getSchema("account");
			connection = getConnection(schema, null);
		} 
		catch (ConnectorException e) {
			// The whole printed trace, causes included, is searched, so a missing driver class
			// nested anywhere in the chain is reported as an invalid driver. Any other connector
			// failure is rethrown unchanged.
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			e.printStackTrace(pWriter);
			String strStackTrace = sWriter.toString();
			if (strStackTrace.indexOf(
					"java.lang.ClassNotFoundException") != -1) {
				throw new ConnectorException(
						"Not a valid driver " + e.getMessage());
			}
			throw e;
		}
		catch(Exception e)
		{
			// Any exception that is not a ConnectorException is wrapped in one.
			throw new ConnectorException(e);
		}
		finally {
			// Runs on success and failure alike. The connection is still null here if
			// getConnection threw.
			closeConnection(connection);
			connection = null;
		}
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		// Builds a single account schema with PERSON_ID as identity and FULL_NAME as display name.
		// Every attribute is typed string, dates included, because they leave the connector as
		// formatted text.
		List<Schema> schemas = new ArrayList<Schema>();
		// Collect the attributes
		Schema user = new Schema(Application.SCHEMA_ACCOUNT, "account");
		user.setIdentityAttribute(ATTR_PERSON_ID);
		user.setDisplayAttribute(ATTR_FULL_NAME);
		user.addAttributeDefinition(ATTR_FULL_NAME, "string");
		user.addAttributeDefinition(ATTR_PERSON_ID, "string");
		user.addAttributeDefinition(ATTR_EMPLOYEE_NUMBER, "string");
		user.addAttributeDefinition(ATTR_START_DATE, "string");
		user.addAttributeDefinition(ATTR_END_DATE, "string");
		user.addAttributeDefinition(ATTR_GENDER, "string");
		user.addAttributeDefinition(ATTR_EMAIL_ADDRESS, "string");
		user.addAttributeDefinition(ATTR_MARITAL_STATUS, "string");
		user.addAttributeDefinition(ATTR_DATE_OF_BIRTH, "string");
		user.addAttributeDefinition(ATTR_SUPERVISOR_ID, "string");
		user.addAttributeDefinition(ATTR_SUPERVISOR, "string");
		user.addAttributeDefinition(ATTR_POSITION, "string");
		user.addAttributeDefinition(ATTR_ORGANIZATION, "string");
		user.addAttributeDefinition(ATTR_PERSON_TYPE, "string");
		user.addAttributeDefinition(ATTR_FULL_NAME, "string");
        user.addAttributeDefinition(ATTR_BUSINESS_GROUP, "string");
        user.addAttributeDefinition(ATTR_JOB, "string");
        user.addAttributeDefinition(ATTR_ASSIGNMENT_STATUS, "string");
       	schemas.add(user);
		return schemas;

	}
	
	private String checkDateFormat(String srcDate) throws ConnectorException
	{
		// Converts one stored date string for display: an eight-digit value from to_char comes out
		// as day, abbreviated month and year separated by hyphens. Any parse failure, including
		// null or non-numeric input, becomes a ConnectorException, which getMapWithFormatedDates
		// then turns into a RuntimeException.
		String destDate=null;
		try
        {
			Date date = _dateformatter.parse(srcDate);
			destDate = _displayDateformatter.format(date);
			if(log.isDebugEnabled())
				log.debug("Conveted src date "+srcDate+" to dest date "+destDate);
			return destDate;
        }
		catch(Exception e)
        {
			throw new ConnectorException(e);
        }
        
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() 
	{
		// Four connection settings: user, password, url and driverClass. The url default is a
		// template whose placeholders must be replaced.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user", "string",
				"Connection User", true, "apps"));
		config.add(new AttributeDefinition("password", "secret",
				"Password", false));
		config.add(new AttributeDefinition("url", "string",
				"url to the database.", true,
				"jdbc:oracle:thin:@<hostname>:<portno>:<SID>"));
		config.add(new AttributeDefinition("driverClass", "string",
				"JDBC DriverClass", true,
				"oracle.jdbc.driver.OracleDriver"));
		return config;
	}
	
	private void modify(AbstractRequest objectReq) throws ConnectorException 
	{
		// Only the account schema is used for updates, whatever the request's object type.
		Schema schema = null;
		schema = getSchema("account");
		setUserAttributes(objectReq, schema);
	}
	
	/**
	 * update Work Telephone
	 */
	private void updateWorkTelephone(Connection connection,String personId,String phoneNumber,AttributeRequest attributeRequest) throws ConnectorException
	{ 
		// Creates or updates the person's work telephone through one PL/SQL call. It first looks
		// for a phone of this type valid today, then for one already started and without an end
		// date. A hit from either supplies the phone id, version number and start date, and the
		// block updates that record; otherwise it creates one starting now. Failures are not
		// thrown: a warning or exception message is stored as a failed result on attributeRequest.
		String phoneID                      = null ;
		String error						= null;
		String objectVersionNumber			= null;
		PreparedStatement getPhoneStatement 		= null;
		PreparedStatement getActivePhoneStatement= null;
		ResultSet getPhoneResults                  	= null ;
		ResultSet getActivePhoneResult				= null;
		Date existingFromDate						= null;
		CallableStatement updatePhoneStatement		= null;
		
		try 
		{ 
			// Decides both the DECLARE section and the bind positions below: two placeholders when
			// creating, five when updating.
			boolean isNewTelephoneNumber=true;
			
			/* Query to check if a work telephone number is present for that person. */
			
			StringBuilder getPhoneDetailsQuery = new StringBuilder();
			getPhoneDetailsQuery.append("SELECT PHONE_ID, DATE_FROM, OBJECT_VERSION_NUMBER FROM PER_PHONES WHERE PARENT_ID= ? AND PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ?");
			getPhoneDetailsQuery.append(" AND TRUNC(SYSDATE) BETWEEN DATE_FROM AND DATE_TO ");//To fetch current work telephone number if exist
			
			getPhoneStatement = connection.prepareStatement(getPhoneDetailsQuery.toString());
			getPhoneStatement.setString(1, personId);
			getPhoneStatement.setString(2, PHONE_TYPE);
			getPhoneResults = getPhoneStatement.executeQuery();
			
			
			// If several records overlap today, only the first matching row is used.
			if(getPhoneResults.next())//If there is already a work telephone, 
			{
				isNewTelephoneNumber=false;
				phoneID = getPhoneResults.getString("PHONE_ID");
				objectVersionNumber = getPhoneResults.getString("OBJECT_VERSION_NUMBER");
				existingFromDate = getPhoneResults.getDate("DATE_FROM");
				if(log.isDebugEnabled())
					log.debug("OBJECT_VERSION_NUMBER and PHONE_ID for " + personId + " is " + objectVersionNumber + " "+ phoneID);
			}
			else /* If no current telephone number is present, check if person has any
			telephone number already with no DATE_TO before creating a new one. */
			{				
				// This fallback covers an open-ended record with DATE_TO null. The BETWEEN test
				// above never matches such a record, because a comparison with null is not true.
				StringBuilder getActivePhoneQuery = new StringBuilder();
				getActivePhoneQuery.append("SELECT PHONE_ID, DATE_FROM, OBJECT_VERSION_NUMBER FROM PER_PHONES WHERE PARENT_ID= ? AND PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ? ");
				getActivePhoneQuery.append(" AND DATE_FROM <= SYSDATE AND DATE_TO IS NULL");//To fetch current work telephone number if exist
				
				getActivePhoneStatement = connection.prepareStatement(getActivePhoneQuery.toString());
				getActivePhoneStatement.setString(1, personId);
				getActivePhoneStatement.setString(2, PHONE_TYPE);
				getActivePhoneResult = getActivePhoneStatement.executeQuery();
				
				if(getActivePhoneResult.next())//If there is already a work telephone, 
				{
					isNewTelephoneNumber=false;
					phoneID = getActivePhoneResult.getString("PHONE_ID");
					objectVersionNumber = getActivePhoneResult.getString("OBJECT_VERSION_NUMBER");
					existingFromDate = getActivePhoneResult.getDate("DATE_FROM");
					if(log.isDebugEnabled())
						log.debug("OBJECT_VERSION_NUMBER and PHONE_ID for " + personId + " is " + objectVersionNumber + " "+ phoneID);
				}
				
				// Closed here as soon as they are read; finally closes these variables again.
				getActivePhoneStatement.close();
				getActivePhoneResult.close();
			}
			/* Procedure for create / update work telephone number */
			StringBuilder updatPhoneProcedure = new StringBuilder();
			updatPhoneProcedure.append("DECLARE ");
			
			if(isNewTelephoneNumber)/*If there is no work telephone is present for that person, We will create new one. For new work 
			telephone, OBJECT_VERSION_NUMBER should be NULL and date_from should be sysdate*/
			{
				if(log.isDebugEnabled())
					log.debug("Creating a new WorkTelephone number for person " + personId);
				// For a new record the id and version variables start unset, so the API call
				// receives nulls for them. The start date is the database's SYSDATE.
				updatPhoneProcedure.append("ln_phone_id PER_PHONES.PHONE_ID%TYPE; ");
				updatPhoneProcedure.append("ln_object_version_number    PER_PHONES.OBJECT_VERSION_NUMBER%TYPE; ");
				updatPhoneProcedure.append("l_date_from date := SYSDATE ; ");
			}
			else
			{
				if(log.isDebugEnabled())
					log.debug("Updating the existing WorkTelephone number for person " + personId);
				// For an update the three values found above are bound in, so the call targets
				// that record with its current version number.
				updatPhoneProcedure.append("ln_phone_id  PER_PHONES.PHONE_ID%TYPE := ? ; ");
				updatPhoneProcedure.append("ln_object_version_number    PER_PHONES.OBJECT_VERSION_NUMBER%TYPE := ? ; ");
				updatPhoneProcedure.append("l_date_from PER_PHONES.DATE_FROM%TYPE  := ? ; ");
			}
			// Phone type and parent table are literals here and match PHONE_TYPE and the filter
			// used by the lookups above.
			updatPhoneProcedure.append("l_phone_type varchar2(30) := 'W1'; ");
			updatPhoneProcedure.append("l_phone_number varchar2(30) :=? ; ");
			updatPhoneProcedure.append("l_parent_id number := ? ; ");
			updatPhoneProcedure.append("l_parent_table varchar2(30) := 'PER_ALL_PEOPLE_F' ; ");
			updatPhoneProcedure.append("l_effective_date date := SYSDATE ; ");
			updatPhoneProcedure.append("begin hr_phone_api.create_or_update_phone ( ");
			updatPhoneProcedure.append("p_date_from => l_date_from, ");
			updatPhoneProcedure.append("p_phone_type => l_phone_type, ");
			updatPhoneProcedure.append("p_phone_number => l_phone_number, ");
			updatPhoneProcedure.append("p_parent_id => l_parent_id, ");
			updatPhoneProcedure.append("p_parent_table => l_parent_table, ");
			updatPhoneProcedure.append("p_effective_date => l_effective_date, ");
			updatPhoneProcedure.append("p_phone_id => ln_phone_id, ");
			updatPhoneProcedure.append("p_object_version_number    => ln_object_version_number ");
			updatPhoneProcedure.append("); ");
			updatPhoneProcedure.append("END; ");
			if(log.isDebugEnabled())
				log.debug("Procedure used to update the work telephone is \n "+ updatPhoneProcedure.toString());
			
			// Placeholders are numbered in the order they appear in the block text. New record: 1
			// is the phone number, 2 the person id. Existing record: 1 phone id, 2 version, 3
			// start date, 4 phone number, 5 person id.
			updatePhoneStatement = connection.prepareCall(updatPhoneProcedure.toString());
			if(isNewTelephoneNumber)
			{
				updatePhoneStatement.setString(1, phoneNumber); 
			    updatePhoneStatement.setString(2, personId); 
			    updatePhoneStatement.execute(); 
			}
			else
			{
			    updatePhoneStatement.setString(1, phoneID); 
			    updatePhoneStatement.setString(2, objectVersionNumber);
			    // ResultSet.getDate returns java.sql.Date, so casting the value held as
			    // java.util.Date succeeds.
			    updatePhoneStatement.setDate(3, (java.sql.Date)existingFromDate); 
			    updatePhoneStatement.setString(4, phoneNumber); 
			    updatePhoneStatement.setString(5, personId); 
			    updatePhoneStatement.execute(); 
			    // Warnings are checked only on the update path; the first warning's message
			    // becomes the failure.
			    SQLWarning warning = updatePhoneStatement.getWarnings();
			    if(warning != null)
			    {
			    	error = warning.getMessage();
			    }
			}
		} 
		catch (SQLException exception) 
		{ 
			if (log.isErrorEnabled()) 
			{ 
				log.error("SQLException occurred while updating work-telephone of a person : " + exception);
			}
			// The exception's text is used only if no message was recorded yet.
			if(Util.isNothing(error))
				error = exception.toString();
		}
		catch (Exception exception) 
		{
			if (log.isErrorEnabled()) 
			{ 
				log.error("Exception occurred while updating work-telephone of a person : " + exception);
			}
			if(Util.isNothing(error))
				error = exception.toString();
		}
		finally
		{
			JdbcUtil.closeStatement(getPhoneStatement);
			JdbcUtil.closeResult(getPhoneResults);
			JdbcUtil.closeStatement(updatePhoneStatement);
			JdbcUtil.closeStatement(getActivePhoneStatement);
			JdbcUtil.closeResult(getActivePhoneResult);
			// A result is set only on failure. On success the attribute request is left as it was.
			if(!Util.isNothing(error))
			{
				ProvisioningResult provisioningResult = new ProvisioningResult() ;
                provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED) ;
                provisioningResult.addError(error);
                attributeRequest.setResult(provisioningResult) ;
			}
		}
	}
	
	
	/**
	 * updating email status
	 * @throws SQLException 
	 */
	private void updateEmailDetails(Connection connection,String personId,String employeeEmail,AttributeRequest attributeRequest) throws ConnectorException, ObjectNotFoundException, SQLException
	{
		// Updates EMAIL_ADDRESS through the person-update API, choosing a date-track mode from two
		// reads. The first is the person row valid today, for employee number, version number and
		// start date; the second is the earliest row starting today or later. As with the
		// telephone, problems are stored as a failed result on attributeRequest rather than
		// thrown.
		String employeeNumber				= null;
		String error						= null;
		String objectVersionNumber			= null;
		Date effectiveStartDate				= null;
		Date futureEffectiveStartDate 		= null;//It will store future effective start date (if exist)
		PreparedStatement updateEmailStatement 				= null;
		PreparedStatement objectVersionNumberStatement		= null;
		ResultSet updateEmailResults   						= null;
		ResultSet objectVersionNumberResultSet				= null;
		
		try
		{
			/* Query for getting employee number and Object version number of that employee */
			StringBuilder getLatestObjectVersionNumber = new StringBuilder();
			getLatestObjectVersionNumber.append("SELECT EMPLOYEE_NUMBER,EFFECTIVE_START_DATE, OBJECT_VERSION_NUMBER FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? ");
			getLatestObjectVersionNumber.append(" AND TRUNC(SYSDATE) BETWEEN EFFECTIVE_START_DATE AND EFFECTIVE_END_DATE "); //Query for current/Active Object version number if it exist
			objectVersionNumberStatement = connection.prepareStatement(getLatestObjectVersionNumber.toString());
			objectVersionNumberStatement.setString(1, personId);
			objectVersionNumberResultSet = objectVersionNumberStatement.executeQuery(); 
			/* Query for getting the earliest effective start date from today on (if exist) */
			StringBuilder getUpdateEmailDetails = new StringBuilder();
			// Rows starting today count too, so a current row that began today is found here as
			// well as by the first query.
			getUpdateEmailDetails.append("SELECT EFFECTIVE_START_DATE FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? AND EFFECTIVE_START_DATE  >= TRUNC(SYSDATE) ORDER BY EFFECTIVE_START_DATE  ");
			updateEmailStatement = connection.prepareStatement(getUpdateEmailDetails.toString());
			updateEmailStatement.setString(1, personId);
			updateEmailResults = updateEmailStatement.executeQuery();
			
			
			// Only the first current row is used. If there is none, the not-found message is
			// recorded and processing goes on; that message is kept over any later exception text.
			if(objectVersionNumberResultSet.next())
			{
				employeeNumber = objectVersionNumberResultSet.getString("EMPLOYEE_NUMBER");
				objectVersionNumber = objectVersionNumberResultSet.getString("OBJECT_VERSION_NUMBER");
				effectiveStartDate = objectVersionNumberResultSet.getDate("EFFECTIVE_START_DATE");
				if(log.isDebugEnabled())
					log.debug("\n Object Version Number for employee "+ employeeNumber + " is " + objectVersionNumber);
			}
			
			else
				error = " Identity "+ personId +" does not exists ";
			
			if(updateEmailResults.next())
			{
				futureEffectiveStartDate = updateEmailResults.getDate("EFFECTIVE_START_DATE");
			}
			/*Closing statement and result because they need to be used again*/
			JdbcUtil.closeStatement(updateEmailStatement);
			JdbcUtil.closeResult(updateEmailResults);
			updateEmailStatement = null;
			updateEmailResults = null;
				
			//Procedure for update Email Address
			StringBuilder updateEmailProcedure = new StringBuilder();
			updateEmailProcedure.append("declare l_full_name varchar2(4000) ; l_ncw boolean; l_apw boolean; lohw boolean;");
			updateEmailProcedure.append("l_employee_number varchar2(4000) := ? ;");
			updateEmailProcedure.append("l_employee_email varchar2(4000) := ? ;");
			updateEmailProcedure.append("l_comment_id number; ");
			updateEmailProcedure.append("l_effective_start_date date ;");
			updateEmailProcedure.append("l_effective_end_date date ;");
			updateEmailProcedure.append("l_person_id number:= ? ;");
			updateEmailProcedure.append("l_object_version_number number:= ? ;");
			updateEmailProcedure.append("begin hr_person_api.update_person( ");
			updateEmailProcedure.append("p_effective_date => SYSDATE , ");
			updateEmailProcedure.append("p_datetrack_update_mode => ?, ");
			updateEmailProcedure.append("p_person_id =>l_person_id, ");
			updateEmailProcedure.append("p_object_version_number => l_object_version_number , ");
			updateEmailProcedure.append("p_employee_number => l_employee_number, ");
			updateEmailProcedure.append("p_effective_start_date => l_effective_start_date, ");
			updateEmailProcedure.append("p_effective_end_date => l_effective_end_date, ");
			updateEmailProcedure.append("p_full_name => l_full_name, ");
			updateEmailProcedure.append("p_comment_id => l_comment_id, ");
			updateEmailProcedure.append("p_name_combination_warning => l_ncw, ");
			updateEmailProcedure.append("p_assign_payroll_warning => l_apw, ");
			updateEmailProcedure.append("p_orig_hire_warning => lohw, ");
			updateEmailProcedure.append("p_email_address => l_employee_email ); ");
			updateEmailProcedure.append("end; ");
							
			// Five placeholders in block order: employee number, email, person id, version number,
			// then the mode name bound below.
			updateEmailStatement = connection.prepareStatement(updateEmailProcedure.toString());
			updateEmailStatement.setString(1, employeeNumber);
			updateEmailStatement.setString(2, employeeEmail);
			updateEmailStatement.setString(3, personId);
			updateEmailStatement.setString(4, objectVersionNumber);
			// Today is taken from the database clock, the same clock that produced the
			// SYSDATE-based rows being compared.
			Date date = getCurrentDate(connection);
			// Dates are compared as year-month-day text, so time of day never affects the choice.
			SimpleDateFormat simpledateformat = new java.text.SimpleDateFormat("yyyy-MM-dd");
			// Mode choice, traced. A row starting exactly today gives CORRECTION, and one starting
			// later gives UPDATE_CHANGE_INSERT. With no row from today on, a current row that
			// began today gives CORRECTION and an older one gives UPDATE. A current row that began
			// today is also returned by the second query, so it reaches CORRECTION through this
			// first branch.
			if(futureEffectiveStartDate != null)
			{
				if(simpledateformat.format(date).equals(simpledateformat.format(futureEffectiveStartDate)))
				{
					updateEmailStatement.setString(5, UpdateModes.CORRECTION.toString());
					if(log.isDebugEnabled())
						log.debug("\n DateTrack update mode used is "+UpdateModes.CORRECTION+". \nStart Date is "+futureEffectiveStartDate);
				}
				else
				{
					updateEmailStatement.setString(5, UpdateModes.UPDATE_CHANGE_INSERT.toString());
					if(log.isDebugEnabled())
						log.debug("\n DateTrack update mode used is "+UpdateModes.UPDATE_CHANGE_INSERT+". \nStart Date is "+futureEffectiveStartDate);
				}
					
			}
			else
			{
				if(simpledateformat.format(date).equals(simpledateformat.format(effectiveStartDate)))
				{
					updateEmailStatement.setString(5, UpdateModes.CORRECTION.toString());
					if(log.isDebugEnabled())
						log.debug("\n DateTrack update mode used is "+UpdateModes.CORRECTION+". \nStart Date is "+effectiveStartDate);
				}
				else
				{
					updateEmailStatement.setString(5, UpdateModes.UPDATE.toString());
					if(log.isDebugEnabled())
						log.debug("\n DateTrack update mode used is "+UpdateModes.UPDATE+". \nStart Date is "+effectiveStartDate);
				}
					
			}
			if(log.isDebugEnabled())
				log.debug("Procedure used to update the Email is \n "+ updateEmailProcedure.toString());
			// Runs the block; its result set and statement are closed in finally.
			updateEmailResults = updateEmailStatement.executeQuery();
			SQLWarning warning = updateEmailStatement.getWarnings();

			if(warning != null)
			{
				error = warning.getMessage();
			}
		}
		catch (SQLException exception) 
		{ 
			if (log.isErrorEnabled()) 
			{ 
				log.error("Exception occurred while updating email of a person : " + exception);
			}
			if(Util.isNothing(error))
				error = exception.toString();
				
		}
		catch (Exception exception) 
		{ 
			if (log.isErrorEnabled()) 
			{ 
				log.error("Exception occurred while updating email of a person : " + exception);
			}
			if(Util.isNothing(error))
				error = exception.toString();
		}
		finally
		{
			JdbcUtil.closeStatement(updateEmailStatement);
			JdbcUtil.closeStatement(objectVersionNumberStatement);
			JdbcUtil.closeResult(updateEmailResults);
			JdbcUtil.closeResult(objectVersionNumberResultSet);
			if(!Util.isNothing(error))
			{
				ProvisioningResult provisioningResult = new ProvisioningResult() ;
                provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED) ;
                provisioningResult.addError(error);
                attributeRequest.setResult(provisioningResult) ;
			}
		}
	}
	
	
	/**
	 * getting current date of server
	 */
	private Date getCurrentDate(Connection connection) throws ConnectorException
	{
		// Returns the database's SYSDATE, or null if the query yields no row. Every failure is
		// wrapped in a ConnectorException.
		PreparedStatement getCurrentDateStatement 	= null;
		ResultSet getCurrentDateResults				= null;
		Date sysDate 								= null;
	 	try
		{
			StringBuilder getCurrentDateQuery = new StringBuilder();
			getCurrentDateQuery.append("SELECT SYSDATE FROM DUAL ");
			getCurrentDateStatement = connection.prepareStatement(getCurrentDateQuery.toString());
			getCurrentDateResults = getCurrentDateStatement.executeQuery();
			if(getCurrentDateResults.next())
			{
				sysDate = getCurrentDateResults.getDate("SYSDATE");
				if(log.isDebugEnabled())
					log.debug("Sysdate is \t "+ sysDate);
			}
		}
	 	catch(SQLException exception)
		{
	 		throw new ConnectorException (exception); 
		}
	 	catch(Exception exception)
		{
	 		throw new ConnectorException(exception);
		}
	 	finally
		{
			JdbcUtil.closeStatement(getCurrentDateStatement);
			JdbcUtil.closeResult(getCurrentDateResults);
		}

	 return sysDate;
	}
	/*
	* check for person is exist or not
	*/
	private String checkIfPersonExist(String person_id, Connection connection) throws ConnectorException
	{
		// Returns the PERSON_ID read from the person table, or null when no row matches;
		// setUserAttributes treats null as a missing identity. Every matching row carries the same
		// id, so the loop's last value equals its first.
		String personID							= null;
		PreparedStatement checkIfPersonExistStatement 	= null;
	 	ResultSet checkIfPersonExistResult   			= null;
	 	
		StringBuilder checkIfPersonExistQuery = new StringBuilder();
		checkIfPersonExistQuery.append("SELECT PERSON_ID FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? ");

	 	try
		{
	 	checkIfPersonExistStatement = connection
				.prepareStatement(checkIfPersonExistQuery.toString());
	 	if (null != person_id)
		{
			checkIfPersonExistStatement.setString(1, person_id);
			}
	 	checkIfPersonExistResult = executeStatement(checkIfPersonExistStatement, true);

	 	while (checkIfPersonExistResult.next())
		{
	        personID = checkIfPersonExistResult.getString("person_id");
	        if(log.isDebugEnabled())
	        	log.debug("HRMS Person record exists for person_id \t "+person_id);
	        }
		}
	 	catch(SQLException exception)
		{
	 		throw new ConnectorException (exception); 
			}
	 	catch(Exception exception)
		{
	 		throw new ConnectorException(exception);
			}
	 	finally
		{
			closeStatement(checkIfPersonExistStatement);
			closeResult(checkIfPersonExistResult);
	 	}
		return personID;
	}

	
	/**
	 * setting the user atrributes.
	 */
	private void setUserAttributes(AbstractRequest objectReq, Schema schema) throws ConnectorException {
		 // Applies each attribute request of one account request on one connection, after checking
		 // that the person exists. Each value must be non-blank. Add or Set on EMAIL_ADDRESS or
		 // WORK_TELEPHONE, matched case-insensitively, goes to its update method, which records
		 // its own failures; any other attribute gets a not-supported failure.
		 Connection connection = null;
		 String objAttrName                      = null ;
		 Object objAttrValue                     = null ;
		 AttributeRequest provElements           = null ;
		 Operation operation                     = null ;
		 String error							= null;
		 String nativeIdentity					= null;
		 
		 try {
				nativeIdentity = objectReq.getNativeIdentity();
				connection = getConnection(schema, null);

				// A missing person is thrown with a message containing "Identity ". The catch
				// below recognizes that and rethrows it in the same form instead of attaching it
				// to an attribute.
				String checkIfIdentityExist = checkIfPersonExist(nativeIdentity, connection);
				 if(checkIfIdentityExist ==null)
				 {
					 throw new ConnectorException(" Identity " +nativeIdentity+" does not exists ");
				 }
				 
				List<AttributeRequest> provisioning_list = objectReq
						.getAttributeRequests();
				
				if (provisioning_list != null) 
				{ 
					ListIterator<AttributeRequest> itrProvList = provisioning_list.listIterator(); 
					while (itrProvList.hasNext()) 
					{ 
						// Cleared for each attribute so one attribute's failure is not copied onto
						// the next.
						error = null;
						provElements = itrProvList.next(); 
						objAttrName = provElements.getName(); 
						objAttrValue = provElements.getValue(); 
						/**
						 * field can't be blank.
						 */
						if(null == objAttrValue || objAttrValue.toString().length() <= 0)
						{
							// A null value, or one whose text is empty, is refused before the
							// operation is looked at. Even a request that would be ignored below
							// gets this failure.
							error = objAttrName + " field cannot be blank ";
						}
						
						else
						{
							operation = provElements.getOp();
							
								// Operations other than Add and Set pass through without any
								// result being set.
								if((operation).equals(Operation.Add) || operation.equals(Operation.Set))
								{
									if(objAttrName.equalsIgnoreCase(ATTR_EMAIL_ADDRESS))
									{
										updateEmailDetails(connection,nativeIdentity,objAttrValue.toString(),provElements);
									} 
									else if (objAttrName.equalsIgnoreCase(ATTR_WORK_TELEPHONE)) 
									{
										updateWorkTelephone(connection,nativeIdentity,objAttrValue.toString(),provElements);
									}
									else
									{
										error = " Provisioning is not supported for "+objAttrName+" field ";
									}
								}
						}
						// Failures found in this loop are attached here. Failures inside the two
						// update methods were already attached by those methods.
						if(!Util.isNothing(error))
						{
							ProvisioningResult provisioningResult = new ProvisioningResult() ;
	                        provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED) ;
	                        provisioningResult.addError(error);
	                        provElements.setResult(provisioningResult) ;
						}
					}
				}
			}
			catch (Exception exception) {
				// Any exception whose message contains "Identity " is rethrown as the not-found
				// exception. Other exceptions extend the current error text.
				if(exception.getMessage().contains("Identity "))
				 {
					throw new ConnectorException(" Identity " +nativeIdentity+" does not exists ");
				 }
				else
				{
					if(!Util.isNothing(error)){
			     	error = error + exception.toString();
					}
			     else{
			     	error = exception.toString();
					}
				}
		     
			} finally {
				JdbcUtil.closeConnection(connection);
				// An error raised by the catch above is attached to the request that was being
				// processed when the exception occurred, or thrown if no request was reached.
				if(!Util.isNothing(error))
				{
					ProvisioningResult provisioningResult = new ProvisioningResult() ;
                    provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED) ;
                    provisioningResult.addError(error);
                    if (provElements != null)
                        provElements.setResult(provisioningResult) ;
                    else
                        throw new ConnectorException(error);
				}
			}
	}
	
	@Override
    public List<Feature> getSupportedFeatures()
    {
	    // Only manager lookup is declared; the account carries SUPERVISOR_ID and SUPERVISOR from
	    // the assignment.
	    List<Feature> features = new ArrayList<Feature>();
	    features.add(Feature.MANAGER_LOOKUP);
	    return features;
    }
	
	/**
	 * make call to respective method based on the operation.
	 */
	private void handleObjectRequest(AbstractRequest objectReq) throws ConnectorException {
		
		// Only Modify is handled and every other operation fails. Any exception, that failure
		// included, is rethrown wrapped in a new ConnectorException.
		if (log.isDebugEnabled()) {
			log.debug("handleObjectRequest");
		}
		try {
			ObjectOperation operation = objectReq.getOp();
			LoggerUtil.setOperation(operation.toString());
			switch (operation) {
			case Modify:
				if (log.isDebugEnabled()) {
					log.debug("Inside Modify");
				}
				modify(objectReq);
				break;
			default:
				if (log.isDebugEnabled()) {
					log.debug("Inside default");
				}
				throw new ConnectorException("Cannot determine operation "
						+ operation);
			}
		} catch (Exception exception) {
			throw new ConnectorException(exception);
		}

	}
	
	@Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException
    {
		// Runs each request in order against one shared plan result. Take requests A, B and C
		// where B fails. A gets its own COMMITTED result and the plan becomes COMMITTED. B's
		// message is added, the plan becomes FAILED and B receives the plan result itself. C gets
		// its own COMMITTED result, but the plan stays FAILED because strActualError is now set.
		// An empty request list returns a result whose status is never set here, and a null plan
		// throws.
		ProvisioningResult result = new ProvisioningResult();
	    if (log.isDebugEnabled())
        {
	        log.debug("Provisioning started.");
        }
	    if (plan != null)
	    {
		    try
	        {
	        	if(log.isDebugEnabled())
	        	{
	        		log.debug("Provisioning plan: ");
	        		logPlan(plan);
	        	}
		    	List<AbstractRequest> requests = plan.getAllRequests();
		    	if (Util.size(requests) > 0)
		    	{
		    		String strActualError = null;
		    		for (AbstractRequest request : requests)
		    		{
		    			try
		    			{
		    				if (request != null)
		    				{
		    					handleObjectRequest(request);
		    				}
		    			}
		    			catch (Exception e)
		    			{
		    				if(log.isErrorEnabled())
		    					log.error("\nException occured in handling Object Request. ", e);
		    				strActualError = e.getMessage();
		    				result.addError(strActualError);
		    				// After a failure the shared result gets the error and is marked failed,
		    				// shouldRetry may mark it for retry, and the loop moves on to the next request.
		    				result.setStatus(ProvisioningResult.STATUS_FAILED);
		    				shouldRetry(e, null, result);
		    				request.setResult(result);
		    				continue;
		    			}
		    			// Each successful request gets its own result. It is marked COMMITTED and
		    			// carries the account re-read through getObject, so
		    			// it reflects what the source holds after the update. The plan result is
		    			// marked COMMITTED only while no request has failed.
		    			ProvisioningResult requestResult = new ProvisioningResult();
		    			requestResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		    			// If this re-read throws, the exception escapes the inner try. The outer
		    			// catch then marks the whole plan failed, and the remaining requests are
		    			// not processed.
		    			requestResult.setObject(this.getObject(Application.SCHEMA_ACCOUNT, request.getNativeIdentity(), null));
		    			request.setResult(requestResult);
		    			if (strActualError == null)
		    				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		    		}
		    	}
		    }
		    catch (Exception exception)
	        {
		    	if(log.isErrorEnabled())
		    		log.error("\nException occured in handling Object Request. ", exception);
		    	result.addError(exception.getMessage());
		    	result.setStatus(ProvisioningResult.STATUS_FAILED);
	        }
	        if(log.isDebugEnabled())
			{
				log.debug("provision complete: ");
				logPlan(plan);
			}
		    return result;
        }
	    else
	    {
	    	throw new GeneralException("No plan found for requested operation");
	    }
    }
	
	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		// Only the account type is served; a null or empty type defaults to it. _aggregateMode is
		// refreshed from the aggregateOnlyOrganisationData setting before populateObject reads it.
		// ObjectNotFoundException passes through unchanged, every other failure is wrapped in a
		// ConnectorException, and the connection is closed in all cases.
		ResourceObject object = null;
		Connection connection = null;

		try {
			if (Util.isNotNullOrEmpty(objectType)) {
				if (!objectType.equals(Application.SCHEMA_ACCOUNT)) {
					throw new ConnectorException("ObjectType : " + objectType
							+ " is not supported.");
				}
			} else {
				objectType = Application.SCHEMA_ACCOUNT;
			}
			Schema schema = getSchema(objectType);
			_aggregateMode = getBooleanAttribute("aggregateOnlyOrganisationData");
			connection = getConnection(schema, options);
			object = populateObject(schema, connection, identity, options);
		}
		catch (SQLException e)
		{
			throw new ConnectorException(e);
		}
		catch (GeneralException e)
		{
			throw new ConnectorException(e);
		}
		catch(ObjectNotFoundException exception)
		{
			if(log.isDebugEnabled()){
				log.debug("ObjectNotFoundException in getObject method for identity "+identity+" Exception : "+exception);
			}
			throw exception;
		}
		catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeConnection(connection);
			connection = null;
		}
		return object;
	}
	

	@Override
	public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String,Object>options) throws ConnectorException {
		// Opens its own connection from settings rather than through getConnection. The driver
		// class and url come from the jdbcDriverClass and dbURL attributes when set, otherwise
		// from the schema's driverClass and url; user and password always come from the schema. On
		// success the connection, statement and result set pass to the iterator, which closes
		// them; on failure the connection is closed here.
		Schema schema = getSchema(objectType);
		JDBCConnector.JDBCObjectIterator iterator = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		List schema_attr = new ArrayList ();
		_aggregateMode = getBooleanAttribute("aggregateOnlyOrganisationData");
		try {

			String driverClass = getStringAttribute("jdbcDriverClass");
			
			if(driverClass == null)
            	driverClass = (String)getRequiredSchemaConfig(schema,"driverClass");

            String url = getStringAttribute("dbURL");
            if(url == null)
            	url = (String)getRequiredSchemaConfig(schema,"url");

            String user = (String)getRequiredSchemaConfig(schema,"user");

            String password = getEncryptedSchemaConfig(schema,"password");

            // Check for Driver Class
			Class.forName(driverClass);
			
			// Schema attribute cannot be zero
			schema_attr = schema.getAttributes();
			// Refuses a schema with no attributes before any connection is opened.
			if(schema_attr.isEmpty() == true)
			{
				throw new ConnectorException("Schema attributes cannot be zero");
			}
			
			connection = DriverManager.getConnection(url, user, password);
			// The cast requires the driver to return an Oracle connection. Implicit caching with
			// room for 10 statements lets the per-person queries from populateObject,
			// getWorkTelephoneAttribute and getPersonalData reuse cursors across the many IDs the
			// iterator visits.
			OracleConnection ocon = (OracleConnection)connection ;
            ocon.setImplicitCachingEnabled(true) ;
            ocon.setStatementCacheSize(10) ;
			String sql = iterateObjectsSQL();
				if(log.isDebugEnabled())
					log.debug("query is  "+sql);
				statement = getStatement(connection, sql);
				results = executeStatement(statement, true);
				// The iterator constructor reads every ID and then closes this statement and
				// result set; only the connection stays open until close.
				iterator = new OracleAppsHRMSObjectIterator(schema, statement,results, connection, options);
		} catch (SQLException e) {
			closeConnection(connection);
			throw new ConnectorException(e);
		} catch (Exception e) {
			closeConnection(connection);
			throw new ConnectorException(e);
		}
		return iterator;
	}

	/**
	 * Method to get Work telephone number
	 * @throws ConnectorException 
	 */
    private String getWorkTelephoneAttribute(Connection connection,String personId) throws ConnectorException
	{
    	// Returns the first work-telephone number found for the person, regardless of DATE_FROM
    	// and DATE_TO, or null when there is none.
    	String phone					   = null;
    	PreparedStatement getPhoneStatement = null;
		ResultSet getPhoneResults           = null ;
    	try 
        { 
            StringBuilder getPhoneQuery = new StringBuilder() ;
            getPhoneQuery.append("SELECT PHONE_NUMBER FROM PER_PHONES WHERE PARENT_ID=? AND PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ?");

            getPhoneStatement = connection.prepareStatement(getPhoneQuery.toString());
            getPhoneStatement.setString(1, personId);
            getPhoneStatement.setString(2, PHONE_TYPE);
            getPhoneResults = getPhoneStatement.executeQuery(); 

            if (getPhoneResults.next()) 
            { 
                phone = getPhoneResults.getString("PHONE_NUMBER");
            }
        }
    	catch (SQLException e) 
        { 
            throw new ConnectorException(e); 
        } 
        catch (Exception e) 
        { 
            throw new ConnectorException(e); 
        } 
        finally 
        { 
			JdbcUtil.closeStatement(getPhoneStatement);
			JdbcUtil.closeResult(getPhoneResults);
        } 
        return phone; 

	}

	private String iterateObjectsSQL() throws ConnectorException 
	{
		// Selects distinct IDs whose person record is in effect now. populateObject later loads
		// each ID on its own.
		StringBuilder sql = new StringBuilder();
		// returning only distinct person_id
		sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate and effective_end_date >= sysdate");
		return sql.toString();
	}

	@SuppressWarnings("static-access")
	private ResourceObject buildObject(Connection connection, Schema schema,
			ResultSet result, Map<String, Object> options, boolean isSingle)
			throws SQLException, ConnectorException, GeneralException {
		// When buildMap returns null the result is null. Otherwise the date attributes are
		// reformatted in the map before it is turned into an object.
		ResourceObject object = null;
		Map<String, Object> _ruleState = null;
		Map<String, Object> map = buildMap(result, schema, _ruleState,
				connection);

		if (null != map) 
		{
			getMapWithFormatedDates(map);
			if(log.isDebugEnabled())
				log.debug("Map is  "+map);
			object = this.defaultTransformObject(schema, map, false);
		}
		return object;
	}
	
	public void getMapWithFormatedDates(Map<String, Object> map) 
	{
		// Rewrites START_DATE, END_DATE and DATE_OF_BIRTH in place from the stored eight-digit
		// form to the display form, leaving absent or empty values alone. A failure, including a
		// value that is not a String, is rethrown unchecked, and populateObject wraps it in
		// another RuntimeException.
		String tempDate = null;
		try 
        {
	        tempDate = (String) map.get(ATTR_START_DATE);

	        if (null != tempDate && tempDate.length() > 0) 
	        {
	        	tempDate = checkDateFormat(tempDate);
	        	map.put(ATTR_START_DATE, tempDate);
	        }

	        tempDate = (String) map.get(ATTR_END_DATE);
	        if (null != tempDate && tempDate.length() > 0) 
	        {
	        	tempDate = checkDateFormat(tempDate);
	        	map.put(ATTR_END_DATE, tempDate);
	        }

	        tempDate = (String) map.get(ATTR_DATE_OF_BIRTH);
	        if (null != tempDate && tempDate.length() > 0) 
	        {
	        	tempDate = checkDateFormat(tempDate);
	        	map.put(ATTR_DATE_OF_BIRTH, tempDate);
	        }
        }
        catch (Exception e) 
        {
	        throw new RuntimeException(e);
        }
	}


	/* Method for populate ResourceObject */
	public ResourceObject populateObject(Schema schema, Connection con,
			String personId, Map<String, Object> options) throws Exception,
			ObjectNotFoundException {

		// Builds one account by person id. The main query inner-joins the person to a current
		// assignment and to its supervisor, position, organization, person type, business group,
		// job and assignment status, so a missing link on any of these yields no row. Rows sort by
		// END_DATE, then by assignment start, newest first, and only the first is used. Text in
		// YYYYMMDD form sorts in date order, so this is the latest person record with the most
		// recent assignment.
		ResultSet organisationStatusResults = null;
		ResourceObject ro = null;
		PreparedStatement preStatement = null;
			try 
            {
				StringBuilder query = new StringBuilder();
				query.append("select distinct A1.employee_number,A1.full_name,A1.person_id,A1.first_name,A1.last_name,A1.middle_names,");
				query.append("to_char(A1.effective_start_date,'YYYYMMDD') AS START_DATE,to_char(A1.effective_end_date,'YYYYMMDD') AS END_DATE,");
				query.append("to_char(A2.effective_start_date,'YYYYMMDD') AS ASSIGNMENT_START_DATE,to_char(A2.effective_end_date,'YYYYMMDD') AS ASSIGNMENT_END_DATE,");
				query.append("A1.SEX AS GENDER, A1.email_address AS EMAIL_ADDRESS,");
				query.append("A1.marital_status,to_char(A1.date_of_birth,'YYYYMMDD') AS date_of_birth,A2.supervisor_id ,A3.full_name as supervisor,");
				query.append("A4.name as POSITION,A5.name as ORGANIZATION,A6.user_person_type AS PERSON_TYPE,");
				query.append("A7.displayed_name AS Business_group,A8.name AS JOB,A9.USER_STATUS AS ASSIGNMENT_STATUS ");
				query.append("from ");
				query.append("per_all_people_f A1,per_all_assignments_f A2,per_all_people_f A3,");
				query.append("apps.HR_ALL_POSITIONS_F_TL A4,apps.HR_ALL_ORGANIZATION_UNITS_TL A5,");
				query.append("PER_PERSON_TYPES_TL A6,PER_JOB_GROUPS A7,PER_JOBS A8,PER_ASSIGNMENT_STATUS_TYPES_TL A9 ");
				query.append("where ");
				query.append("A1.PERSON_ID =? and A2.assignment_number is not null and ");
				query.append("A2.effective_start_date <=sysdate and A2.effective_end_date >=sysdate and ");
				query.append(" A2.supervisor_id=A3.person_id and A1.person_id=A2.person_id and");
				query.append(" A2.POSITION_ID=A4.POSITION_ID and A1.person_type_id=A6.person_type_id and");
				query.append(" A2.organization_id=A5.organization_id and A2.business_group_id=A7.business_group_id and");
				query.append(" A2.JOB_ID=A8.JOB_ID and A2.ASSIGNMENT_STATUS_TYPE_ID=A9.ASSIGNMENT_STATUS_TYPE_ID ORDER by END_DATE desc,ASSIGNMENT_START_DATE desc");
				
				String sql = query.toString();
				if(log.isDebugEnabled())
					log.debug("Query for Organisational data is "+sql);
				
				preStatement = con.prepareStatement(sql);
				preStatement.setString(1, personId);
			
				organisationStatusResults = preStatement.executeQuery();
				if (organisationStatusResults.next())
				{
					ro = buildObject(con, schema, organisationStatusResults,options, false);
					
					// The work telephone is added after the object is built; a null or empty
					// number is left off.
					String workTelephone = getWorkTelephoneAttribute(con, personId);
					if(Util.isNotNullOrEmpty(workTelephone))
					{
						ro.put(ATTR_WORK_TELEPHONE, workTelephone);
					}
				}
				else 
				{
					/**
					 * when there is no active assignment and _aggregateOnly is true skip from aggregation result
					 */
					if(_aggregateMode)
					{
						// In aggregate mode the person is dropped here rather than read from
						// personal data alone.
						if(log.isDebugEnabled())
							log.debug("Person with "+personId+" does not have active Organization assignment.");
						preStatement.close();
						throw new ObjectNotFoundException("Person with person ID "+personId+ " does not have active Organization assignment.");
					}
					/**
					 * when there is no active assignment and _aggregateOnly is False, fetch other details
					 */
					ro = getPersonalData(schema,con,personId, options);
					// In this fallback the object carries only personal columns, so the
					// organization attributes stay unset. The null check after the telephone
					// lookup turns a missing person into ObjectNotFoundException.
					String workTelephone = getWorkTelephoneAttribute(con, personId);
					if(ro != null && Util.isNotNullOrEmpty(workTelephone))
					{
						ro.put(ATTR_WORK_TELEPHONE, workTelephone);
					}
					if (null == ro)
					{
						preStatement.close();
						throw new ObjectNotFoundException("Person with person ID "+ personId + " does not exist on Oracle HRMS server");
					}
				}
				preStatement.close();
            }
			catch (ObjectNotFoundException exception)
			{
				// The not-found exception passes through unchanged so the iterator can skip the
				// person; anything else becomes an unchecked exception.
				throw exception;
			}
          catch (Exception e) 
          {
          	throw new RuntimeException(e);
          } finally 
          {
          	JdbcUtil.closeResult(organisationStatusResults);
          	JdbcUtil.closeStatement(preStatement);
          }
		return ro;
	}

	public ResourceObject getPersonalData(Schema schema, Connection con,String personId,Map<String, Object> options){

		// Reads only the person table, latest record first by END_DATE, and builds the object from
		// the first row. Returns null when the person has no row; any failure is rethrown
		// unchecked.
		ResultSet personalDataResults = null;
		ResourceObject ro = null;
		PreparedStatement prePersonalStatement = null;		
		try 
        {	
			
			StringBuilder queryPersonalData = new StringBuilder();
			queryPersonalData.append("select distinct person_id,employee_number ,");
			queryPersonalData.append("full_name,person_id,first_name,last_name,middle_names,to_char(effective_start_date,'YYYYMMDD') AS START_DATE,");
			queryPersonalData.append("to_char(effective_end_date,'YYYYMMDD') AS END_DATE,SEX AS GENDER,");
			queryPersonalData.append("email_address AS EMAIL_ADDRESS,marital_status,to_char(date_of_birth,'YYYYMMDD') AS date_of_birth ");
			queryPersonalData.append("from ");

			queryPersonalData.append("per_all_people_f ");

			queryPersonalData.append("where ");
			queryPersonalData.append("person_id =? ORDER by END_DATE desc");
			
		    String personalEmpQuery = queryPersonalData.toString();
			if(log.isDebugEnabled())
				log.debug("Query for Personal data is "+personalEmpQuery);
			
			prePersonalStatement = con.prepareStatement(personalEmpQuery);
			prePersonalStatement.setString(1, personId);
			
			personalDataResults = prePersonalStatement.executeQuery();
			if (personalDataResults.next()) 
			{
				ro = buildObject(con, schema, personalDataResults,options, false);		
			}
        } 
		catch (Exception e) 
            {
            	throw new RuntimeException(e);
            } 
		finally 
		{
			JdbcUtil.closeResult(personalDataResults);
			JdbcUtil.closeStatement(prePersonalStatement);
		}
	return ro;
	}

	// ======================
	// OBJECT ITERATOR
	// ======================

	protected class OracleAppsHRMSObjectIterator extends JDBCConnector.JDBCObjectIterator {
		
		/**
		 * Options handed to populateObject for each person.
		 */
		Map<String, Object> _ops; 
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected PreparedStatement _statement;
		/**
		 * IDs not yet visited, in the order the ID query returned them; hasNext removes them from
		 * the front.
		 */
		private List<String> _personIDs;

		/**
		 * Keeps its own references to the JDBC objects given to the superclass and reads all IDs
		 * at once, so the ID cursor is closed before the first hasNext.
		 */
		public OracleAppsHRMSObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con, Map<String, Object> options) throws SQLException {
			super(schema, statement, result, con);
			_ops = options;
			_connection = con;
			_result = result;
			_statement = statement;
			_schema = schema;
			init();
		}
		
		public void init() throws SQLException
		{
			// Draining the result set here frees the ID cursor, leaving the shared connection for
			// populateObject's per-person queries.
			_personIDs = new ArrayList<String>();
			while (_result.next())
			{
				String individualResult = _result.getString("PERSON_ID");
				_personIDs.add(individualResult);
			}
			//Closing opened cursors
			closeOpenCursors();
		}
		
		@Override
		public boolean hasNext() 
		{
			
			boolean status =true;
			LoggerUtil.unsetNativeIdentity();
			try 
            {
				boolean gotData = false;
				
				// Pops IDs until one yields an object or the list runs out. Take IDs p1, p2 and p3
				// in aggregate mode, where p2 has no active assignment. The first call loads p1.
				// The second removes p2, whose not-found exception is swallowed, then loads p3 and
				// returns true. The third finds the list empty and returns false. Any other
				// failure is rethrown unchecked, and the ID already removed is not retried.
				while(!gotData)
				{	
					if (_personIDs.isEmpty())
					{
						status = false;
						break;
					}
					String id = _personIDs.remove(0);
					LoggerUtil.setNativeIdentity(id);
					gotData = checkResourceObjectStatus(id);
				}
            }
			catch (Exception exception) 
            {
            	throw new RuntimeException(exception);
            }
			
			return status;
		}
		
		public boolean checkResourceObjectStatus(String id) throws ObjectNotFoundException
		{
			// Returns true and caches the object in _next when populateObject builds one. A
			// not-found person returns false, so hasNext moves on.
			boolean resourceObjectStatus = false;
			try
			{
				_next = populateObject(_schema, _connection, id, _ops);
				if(_next != null)
					resourceObjectStatus = true;
			}
			catch(ObjectNotFoundException exception)
			{
				if(log.isDebugEnabled())
				{
					log.debug("ObjectNotFoundException in checkResourceObjectStatus method for identity "+id+" Exception : "+exception);
				}
				//From HasNext/next method we should generate another call to populate objet for next PERSON ID.
				//So, here exception should be supressed
			}
			catch (Exception e) 
            {
				if(log.isDebugEnabled())
				{
					log.debug("RuntimeException in checkResourceObjectStatus method for person ID "+id+" Exception : "+e);
				}
            	throw new RuntimeException(e);
            }
			return resourceObjectStatus;
		}
		
		// return the value cached by hasNext()
		@Override
		public ResourceObject next() {

			// _next is not cleared, so calling next twice without hasNext returns the same object.
			// Before any successful hasNext it is null and this throws.
			if (_next != null) {
				return _next;
			} else {
				throw new NoSuchElementException();
			}
		}
		public void closeOpenCursors()
		{
			// Fields are nulled after closing, so a later call, such as the one from close after
			// init already ran, finds nothing to close.
			try
			{
				if(null != _statement)
				{
					_statement.close();
					_statement = null;
				}
				if(null != _result)
				{
					_result.close();
					_result = null;
				}
			}
			catch (Exception e) 
            {
				if (log.isErrorEnabled()) 
				{
					log.error("Exception in closeOpenCursors ", e);
				}
            }
		}
		
		@Override
		public void close() {
			closeOpenCursors();
			
			try {
				// The connection came from iterateObjects and belongs to this iterator, so closing
				// here releases it.
				if (_connection != null) {
					_connection.close();
					_connection = null;
				}
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(
							"Failure closing JDBC connection: " + e.getMessage(),e);
				}
			}
			_connection = null;
			_statement = null;
			_result = null;
		}
	}
}
