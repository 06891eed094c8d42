package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.rfc.exceptions.RfcException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

public class SAPInternalConnector extends AbstractConnector
{

	private static Log log = LogFactory.getLog(SAPInternalConnector.class);
	/**
	 * Static fields are shared by every connector instance in the JVM, so a value set for one
	 * application is seen by all.
	 */
	public static boolean _isAuthReq = false;
	public static String _authUser;
	public static String _authPasswd;
	public boolean _isCUASystem = false;
	public boolean _isEntityExisting = false;
	public boolean _skipInactiveRoles = false;
	public static String _aggrDate;
	private DateFormat serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Static account cache. connectForAuth looks the account up only while this is null.
	 */
	public static ResourceObject _object = null;


	private void userExistanceCheck(JCoDestination destination, String identity) throws ConnectorException,
			ObjectNotFoundException
	{
		try
		{


			JCoFunction existenceCheck = getFunction(destination, "BAPI_USER_EXISTENCE_CHECK");


			existenceCheck.getImportParameterList().setValue("USERNAME", identity);
			existenceCheck.execute(destination);

			JCoStructure returnStructure = getStructure(existenceCheck, "RETURN", false);
			// With no RETURN structure the user is assumed to exist. Any message number other than
			// 088 means not found.
			if (returnStructure != null)
			{
				String num = returnStructure.getString("NUMBER");

				// message number 088 means the user exists
				if ("088".compareTo(num) != 0)
				{
					throw new ObjectNotFoundException("Object not found " + identity + " ");
				}
			}

		}
		catch (JCoException e)
		{
			throw new ConnectorException(e);
		}
	}

	public JCoDestination connect() throws ConnectorException
	{
		JCoDestination destination = null;
		try
		{
			Application app = getApplication();
			getProvider().setApplicationAttributes(app);
			// this will make sure that pipleline gets all data regarding
			// destination ,from here
			// when we call JCO provider

			destination = JCoDestinationManager.getDestination(app.getName());
			// Reading the repository and pinging force a logon here, so bad credentials or an
			// unreachable host surface from connect instead of from the first function call.
			destination.getRepository();
			destination.ping();
		}

		catch (JCoException e)
		{

			int group = e.getGroup();
			// Group 109 and the communication group get readable messages. Every other group is
			// wrapped unchanged.
			if ((109 == group))
			{
				throw new ConnectionFailedException("Bad username or password.\n" + e.toString());
			}
			else if ((JCoException.JCO_ERROR_COMMUNICATION == group))
			{
				throw new ConnectionFailedException("Server is DOWN or Connection parameters are incorrect.\n"
						+ e.toString());
			}
			else
			{
				throw new ConnectionFailedException(e);
			}

		}
		catch (GeneralException ge)
		{
			throw new ConnectorException(ge);
		}

		return destination;
	}

	/**
	 * Authenticates with the authentication user's credentials and then
	 * restores the application's own credentials. Logon failures are passed
	 * to handleException().
	 * */
	public void connectForAuth() throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException, ConnectionFailedException
	{
		JCoDestination destination = null;
		JCoDestination destination_original = null;
		Object appUserObj;
		String appPassword = null;

		Application app = null;
		// to check password expiry we need a original connection
		String appUser = null;
		boolean inException = false;
		try
		{
			app = getApplication();
			appUserObj = app.getAttributeValue("user");
			if (null != appUserObj)
			{
				appUser = (String) appUserObj;
			}
			Object appPasswordObj = (String) app.getAttributeValue("password");
			if (null != appPasswordObj)
			{
				appPassword = (String) appPasswordObj;
			}
			// The application's credentials are swapped for the static auth user's before the
			// provider is refreshed. The destination is looked up by the same application name, so
			// the ping below logs on as the auth user.
			app.setAttribute("user", _authUser);
			app.setAttribute("password", _authPasswd);
			getProvider().setApplicationAttributes(app);
			// destination name same
			destination = JCoDestinationManager.getDestination(app.getName());
			// connection pool is getting created here
			destination.ping();
			/*
			 * set the original authentication back for all following operations
			 */
			app.setAttribute("user", appUser);
			app.setAttribute("password", appPassword);
			getProvider().setApplicationAttributes(app);

			destination_original = JCoDestinationManager.getDestination(app.getName());
		}

		catch (JCoException e)
		{
			// The application's credentials are restored here too, so a failed ping never leaves
			// the auth user's credentials on the application.
			inException = true;
			/*
			 * set the original authentication back for all following operations
			 */
			app.setAttribute("user", appUser);
			app.setAttribute("password", appPassword);

			try
			{
				getProvider().setApplicationAttributes(app);
				destination_original = JCoDestinationManager.getDestination(app.getName());
			}
			catch(Exception en)
			{
				if(log.isWarnEnabled())
				{
		        log.warn("Exception in destination init. "+en.getMessage());
				}
			}
			int group = e.getGroup();
			// handleException may throw a more specific exception. If it returns normally, the
			// failure is reported as AuthenticationFailedException.
			if((group == JCoException.JCO_ERROR_LOGON_FAILURE))
			{
				handleException(e);
				throw new AuthenticationFailedException();
			}
			else if ((JCoException.JCO_ERROR_COMMUNICATION == group))
			{
				throw new ConnectionFailedException("Server is DOWN or Connection parameters are incorrect.\n"
						+ e.toString());
			}
			else
			{
				throw new ConnectionFailedException(e);
			}

		}
		catch (ObjectNotFoundException e)
		{
			inException = true;
			throw e;
		}
		catch (ExpiredPasswordException e)
		{
			inException = true;
			// Attaches whatever account is cached in the static _object, which is null if no
			// lookup has run yet.
			e.setResourceObject(_object);
			throw e;
		}
		catch (AuthenticationFailedException e)
		{
			inException = true;
			throw e;
		}
		catch (ConnectorException e)
		{
			inException = true;
			throw new ConnectorException(e);
		}
		catch (Exception e)
		{
			inException = true;
			throw new ConnectorException(e);
		}
		finally
		{

			// Runs only after a successful logon when no account is cached in the static _object.
			// If newUser reports the authenticating user as new, the account is loaded and
			// ExpiredPasswordException is thrown from here. Otherwise the account is only cached.
			if ((null == _object) && (!inException))
			{
				// case when pwd expire but no assigned password policy,
				// with destination_original
				if (newUser(destination_original, _authUser))
				{
					_object = getObject("account", _authUser, null);
					throw new ExpiredPasswordException(_authUser, _object);
				}
				else if (null == _object)
				{
					_object = getObject("account", _authUser, null);
				}
			}
			// Cleared on every exit path, including failures, so the authentication flag never
			// outlives one connectForAuth call.
			_isAuthReq = false;
		}
	}

	/**
	 * @param e
	 * @throws ObjectNotFoundException
	 * @throws AuthenticationFailedException
	 * @throws ExpiredPasswordException
	 */

	public void handleException(JCoException e) throws ObjectNotFoundException, AuthenticationFailedException,
			ExpiredPasswordException, ConnectorException
	{
		Throwable outerCause = e.getCause();
		if (outerCause != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Inside cause1 " + outerCause);
			}
			Throwable innerCause = outerCause.getCause();
			if ((innerCause != null) && (innerCause instanceof RfcException))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Inside cause2 " + innerCause);
				}
				// The RfcException is taken from the cause of the second-level cause, three levels
				// below e. Any other chain shape makes this method return without throwing.
				RfcException rfcException = (RfcException) innerCause.getCause();

				if (rfcException != null)
				{
					String errorMsgNum = rfcException.getMessageNumber();
					// With no message number, the logon failure is reported as
					// AuthenticationFailedException straight away.
					if (!Util.isNotNullOrEmpty(errorMsgNum))
					{
						throw new AuthenticationFailedException();
					}
					log.debug("Got rfcException messageNumber  " + errorMsgNum);
					// Only message "341" is mapped further. A first parameter of RFC_NO_AUTHORITY
					// gives an authorization error, and no parameters wrap the original exception.
					// Any other number falls through, and the caller then throws
					// AuthenticationFailedException.
					if (errorMsgNum.equalsIgnoreCase("341"))
					{
						String[] msgParams = rfcException.getMessageParameters();
						if (Util.isEmpty(msgParams))
						{
							throw new ConnectorException(e);
						}
						else if (msgParams[0].equalsIgnoreCase("RFC_NO_AUTHORITY"))
						{
							throw new ConnectorException("Authorization failed.");
						}
					}
				}
			}
		}

	}

	public void checkForExceptions(JCoFunction function) throws ConnectorException
	{
		// A function without a RETURN structure is treated as successful.
		JCoStructure returnStructure = getStructure(function, "RETURN", false);
		if (returnStructure != null)
		{
			String returnType = returnStructure.getString("TYPE");
			if (isErrorType(returnType))
			{
				throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
						+ returnStructure.getString("MESSAGE") + "]");

			}
			String msg = returnStructure.getString("MESSAGE");
			// Warnings are only logged and never fail the call.
			if (Util.isNotNullOrEmpty(msg) && (returnType.equals("W")))
			{

				if (log.isWarnEnabled())
				{
					log.warn("Warning from SAP while executing function [" + function.getName() + " ] " + msg);
				}


			}

		}
	}

	/**
	 * Result Message with the status of the operation that is used for Complex
	 * composite Attributes
	 * 
	 * @param function
	 * @param request
	 * @throws ConnectorException
	 */
	private void checkForExceptionsInTable(JCoFunction function, ProvisioningPlan.AbstractRequest request)
			throws ConnectorException
	{

		JCoTable returnTable = getTable(function, "RETURN");
		ProvisioningResult result = new ProvisioningResult();
		List<Message> warnList = new ArrayList<Message>();

		// A null or empty RETURN table does nothing, and the request's result is left untouched.
		if ((returnTable != null) && (!returnTable.isEmpty()))
		{
			returnTable.firstRow();
			do
			{
				String returnType = returnTable.getString("TYPE");
				if (!isErrorType(returnType))
				{
					String msg = returnTable.getString("MESSAGE");
					if ((Util.isNotNullOrEmpty(msg)) && (returnType.equals("W")))
					{

						if (log.isWarnEnabled())
						{
							log.warn("Warning from SAP while executing function [" + function.getName() + "]" + msg);
						}

						warnList.add(new Message(msg, new Object[] {}));

					}
				}
				else
				{
					String messNum = returnTable.getString("NUMBER");

					String msg = returnTable.getString("MESSAGE");
					if (Util.isNotNullOrEmpty(messNum) && messNum.equals("124"))
					{
						_isEntityExisting = false;
						if (log.isErrorEnabled())
						{
							log.error("Exception " + returnTable.getString("MESSAGE"));
						}
					}
					// Error rows whose message says the entry was ignored are left out of the
					// result, so they alone never fail the call.
					if (null != request && Util.isNotNullOrEmpty(msg)
							&& (!Util.getString(msg).contains("entry is ignored"))
							&& (!Util.getString(msg).contains("entry ignored")))
					{
						result.addError(msg);
						request.setResult(result);
					}

					// License-type failures abort at once with a readable message, before later
					// rows are read or the result is stored on the request.
					String customizeMessage = getCustomizeMessage(returnTable, messNum);

					if (Util.isNotNullOrEmpty(customizeMessage))
					{
						throw new ConnectorException(customizeMessage);
					}
				}

			}
			while (returnTable.nextRow());

			if (null != warnList)
			{
				// Warnings already on the request's result are carried into the new result,
				// because the new result replaces the request's result below.
				List<Message> warningList = new ArrayList<Message>();
				if (null != request && null != request.getResult())
				{
					if (!Util.isEmpty(request.getResult().getWarnings()))
					{
						warningList = request.getResult().getWarnings();
					}
				}
				warningList.addAll(warnList);
				result.addWarning(warningList);
			}
			if (null != request)
			{
				request.setResult(result);
			}
			// Any error row kept in the result fails the call. The message quoted is the MESSAGE
			// of the row the cursor ends on, which is the last row, not necessarily the failing
			// one.
			if (!Util.isEmpty(result.getErrors()))
			{
				throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
						+ returnTable.getString("MESSAGE") + "]");
			}

		}
	}

	private String getCustomizeMessage(JCoTable returnTable, String messNum)
	{
		String customizeMessage = null;
		String licName = null;
		// Only messages of class "BV" are mapped. "261" and "256"/"258" give the two license
		// names, and anything else returns null, so no custom exception is thrown.
		String messID = returnTable.getString("ID");

		if (Util.isNotNullOrEmpty(messID) && messID.equals("BV") && Util.isNotNullOrEmpty(messNum))
		{

			if (messNum.equals("261"))
			{
				licName = "Multi-Client/System User";
			}
			if (messNum.equals("256") || messNum.equals("258"))
			{
				licName = "Substitute";
			}

			if (!(Util.isEmpty(licName)))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Exception while assignment of license data with associated metadata :"
							+ returnTable.getString("MESSAGE"));
				}

				customizeMessage = "Requested Contractual User Type ID '" + licName
						+ "' required additional meta data , for which provisioning is not supported.";

			}
		}

		return customizeMessage;
	}

	protected boolean isErrorType(String returnType)
	{
		boolean isError = false;
		// A null or empty type counts as no error. For example, "S", "W" and "I" pass, while "E"
		// or any other non-empty code is an error.
		if (Util.isNotNullOrEmpty(returnType) && (!returnType.equals("S")) && (!returnType.equals("W"))
				&& (!returnType.equals("I")))
		{
			isError = true;
		}
		return isError;
	}

	/**
	 * method à la getStructure in the library but a bit smarter
	 * 
	 * @param function
	 * @param structureName
	 * @param failIfNotExists
	 * @return
	 * @throws ConnectorException
	 */
	public JCoStructure getStructure(JCoFunction function, String structureName, boolean failIfNotExists)
			throws ConnectorException
	{
		JCoStructure structure = null;
		try
		{
			structure = function.getExportParameterList().getStructure(structureName);
		}
		catch (Throwable t)
		{
			if (failIfNotExists)
			{
				throw new ConnectorException(t);

			}
			else
			{
				structure = null;
			}
		}
		return structure;
	}

	public JCoStructure getImportStructure(JCoFunction function, String structureName, boolean failIfNotExists)
			throws ConnectorException
	{
		JCoStructure structure = null;
		try
		{
			structure = function.getImportParameterList().getStructure(structureName);
		}
		catch (Throwable t)
		{
			if (failIfNotExists)
			{
				throw new ConnectorException(t);

			}
			else
			{
				structure = null;
			}
		}
		return structure;
	}

	/**
	 * method à la getString in the library but a bit smarter
	 * 
	 * @param function
	 * @param stringName
	 * @param failIfNotExists
	 * @return
	 * @throws ConnectorException
	 */
	public String getImportString(JCoFunction function, String stringName, boolean failIfNotExists)
			throws ConnectorException
	{
		String str = null;
		try
		{
			str = function.getImportParameterList().getString(stringName);
		}
		catch (Throwable t)
		{
			if (failIfNotExists)
			{
				throw new ConnectorException(t);

			}
			else
			{
				str = null;
			}
		}
		return str;
	}

	/**
	 * @param function
	 * @param tableKey
	 * @return
	 */
	public List<String> buildCUARoleNames(JCoFunction function, String tableKey) throws ConnectorException
	{
		List<String> values = new ArrayList<String>();
		JCoTable table = function.getTableParameterList().getTable(tableKey);

		if (table == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}



		int rows = table.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			table.setRow(i);
			String server = Util.getString(table.getString("SUBSYSTEM"));
			String roleName = Util.getString(table.getString("AGR_NAME"));

			String assignmentType = Util.getString(table.getString("ORG_FLAG"));
			String toDate = Util.getString(table.getString("TO_DAT"));
			String fromDate = Util.getString(table.getString("FROM_DAT"));
			// With inactive roles skipped, a row is kept only when FROM_DAT <= aggregation date <=
			// TO_DAT, both bounds inclusive. All three values must parse as yyyy-MM-dd. A parse
			// failure, or a null _aggrDate, keeps the row.
			if (_skipInactiveRoles)
			{
				try
				{
					serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					Date endDate = serverDateFormatter.parse(toDate);
					Date startDate = serverDateFormatter.parse(fromDate);
					Date serverDate = serverDateFormatter.parse(_aggrDate);
					if ((endDate.compareTo(serverDate) < 0) || (startDate.compareTo(serverDate) > 0))
					{
						continue;

					}


				}
				catch (Exception e)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Exception occured while parsing date for getting role : " + roleName + e);
					}
				}
			}
			String formatedRoleName = roleName;
			// A subsystem prefix is joined with a backslash, so SUBSYSTEM "DEV100" and AGR_NAME
			// "Z_ROLE" give "DEV100\Z_ROLE".
			if (Util.isNotNullOrEmpty(server))
			{
				formatedRoleName = server + "\\" + roleName;
			}
			// Only rows with an empty ORG_FLAG are returned.
			if (Util.isNullOrEmpty(assignmentType))
			{
				values.add(formatedRoleName);
			}


		}

		return values;
	}

	public List<String> buildCUAProfileNames(JCoFunction function, String tableKey) throws ConnectorException
	{
		List<String> values = new ArrayList<String>();
		JCoTable table = function.getTableParameterList().getTable(tableKey);

		if (table == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}



		int rows = table.getNumRows();

		// Every row is returned, with no check for duplicates or an empty PROFILE.
		for (int i = 0; i < rows; i++)
		{
			table.setRow(i);
			String server = Util.getString(table.getString("SUBSYSTEM"));
			String profile = Util.getString(table.getString("PROFILE"));
			String formatedProfileName = profile;
			if (Util.isNotNullOrEmpty(server))
			{
				formatedProfileName = server + "\\" + profile;
			}
			values.add(formatedProfileName);
		}
		return values;
	}

	/**
	 * @param function
	 * @param tableKey
	 * @param rowKey
	 * @return
	 */
	public List<String> getColumnValues(JCoFunction function, String tableKey, String rowKey) throws ConnectorException
	{
		return getColumnValues(function, tableKey, rowKey, null, null, null, null);
	}

	public List<String> getColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2, String rowKey3,
			String rowKey4,String rowKey5) throws ConnectorException
	{
		List<String> columnValues = new ArrayList<String>();
		JCoTable ags = function.getTableParameterList().getTable(tableKey);

		if (ags == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}

		int rows = ags.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			ags.setRow(i);

			String val = Util.getString(ags.getString(rowKey1));

			// Empty values are dropped, and a value already in the list is not added again.
			if (Util.isNotNullOrEmpty(val))
			{
				if (!columnValues.contains(val))
				{
					// When rowKey2 is given, only rows where that column is empty are kept, each
					// as rowKey1#rowKey3#rowKey4, for example "A#B#C". rowKey5 is not read.
					if((Util.isNotNullOrEmpty(rowKey2)))
					{
						String val2 = Util.getString(ags.getString(rowKey2));
						if (Util.isNullOrEmpty(val2))

						{

							columnValues.add(val + "#" + Util.getString(ags.getString(rowKey3)) + "#"
									+ Util.getString(ags.getString(rowKey4)));
						}
					}
					else
					{
						columnValues.add(val);
					}
				}

			}
		}
		return columnValues;
	}

	public List<String> getDirectRoles(JCoFunction function, String tableKey, String rowKey1,String orgFlag) throws ConnectorException
	{
		List<String> roleValues = new ArrayList<String>();
		JCoTable ags = function.getTableParameterList().getTable(tableKey);

		if (ags == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}

		int rows = ags.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			ags.setRow(i);
			String toDate = Util.getString(ags.getString("TO_DAT"));
			String fromDate = Util.getString(ags.getString("FROM_DAT"));
			if (_skipInactiveRoles)
			{
				try
				{
					serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					Date endDate = serverDateFormatter.parse(toDate);
					Date startDate = serverDateFormatter.parse(fromDate);
					Date serverDate = serverDateFormatter.parse(_aggrDate);
					if ((endDate.compareTo(serverDate) < 0) || (startDate.compareTo(serverDate) > 0))
					{
						continue;

					}
				}
				catch (Exception e)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Exception occured while parsing date for getting role : " + e);
					}
				}
			}
			String val = Util.getString(ags.getString(rowKey1));

			// With a null or empty orgFlag no row qualifies, so the list comes back empty.
			if (Util.isNotNullOrEmpty(val) && (!roleValues.contains(val)) && Util.isNotNullOrEmpty(orgFlag))
			{
				String val2= Util.getString(ags.getString(orgFlag));
				if(Util.isNullOrEmpty(val2))
				{
				roleValues.add(val);
				}

			}
		}
		return roleValues;
	}

	public List<String> getRoleDetails(JCoFunction function, String tableKey, Map<String, Object> options)
			throws ConnectorException
	{
		List<String> roleDetails = new ArrayList<String>();

		String server = null;
		String toDate = null;
		String fromDate = null;
		JCoTable ags = function.getTableParameterList().getTable(tableKey);

		if (ags == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}

		int rows = ags.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			ags.setRow(i);

			StringBuilder roleDetailsString = new StringBuilder();

			// CUA entries read SUBSYSTEM\ROLE\FROM\TO, or ROLE\FROM\TO without a subsystem. Other
			// systems give ROLE#FROM#TO.
			if (_isCUASystem)
			{
				server = Util.getString(ags.getString("SUBSYSTEM"));
				if (Util.isNotNullOrEmpty(server))
				{
					roleDetailsString.append(server);
					roleDetailsString.append("\\");
				}
			}
			String roleName = Util.getString(ags.getString("AGR_NAME"));
			// Rows with an empty AGR_NAME are skipped entirely.
			if (Util.isNotNullOrEmpty(roleName))
			{
				roleDetailsString.append(roleName);
				toDate = Util.getString(ags.getString("TO_DAT"));
				fromDate = Util.getString(ags.getString("FROM_DAT"));
				// if inactive roles are skipped, only roles valid on the aggregation
				// date are processed; no date filtering when options contain "Roles"
				if ((Util.isEmpty(options) || !options.containsKey("Roles")))
				{
					if (_skipInactiveRoles)
					{
						try
						{
							serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
							Date endDate = serverDateFormatter.parse(toDate);
							Date startDate = serverDateFormatter.parse(fromDate);
							Date serverDate = serverDateFormatter.parse(_aggrDate);
							if ((endDate.compareTo(serverDate) < 0) || (startDate.compareTo(serverDate) > 0))
							{
								continue;

							}


						}
						catch (Exception e)
						{
							if (log.isErrorEnabled())
							{
								log.error("Exception occured while parsing date for getting role : " + roleName + e);
							}
						}
					}
				}

				String assignmentType = Util.getString(ags.getString("ORG_FLAG"));
				// Rows with a non-empty ORG_FLAG are left out, even when they pass the date check.
				if (Util.isNullOrEmpty(assignmentType))
				{
					if (_isCUASystem)
					{
						roleDetailsString.append("\\");
						roleDetailsString.append(fromDate);
						roleDetailsString.append("\\");
						roleDetailsString.append(toDate);
					}
					else
					{
						roleDetailsString.append("#");
						roleDetailsString.append(fromDate);
						roleDetailsString.append("#");
						roleDetailsString.append(toDate);
					}
					roleDetails.add(roleDetailsString.toString());
				}

			}
		}

		return roleDetails;
	}

}
