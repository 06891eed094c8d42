/*
 * Runs a configuration test against a set of remote GRC web services; reading single objects and
 * iterating objects are refused. testConfiguration reads the credentials, endpoint URLs and a
 * timeout from the application's attributes. It passes them to prepareHeader, which builds one
 * Axis2 stub per endpoint with preemptive Basic authentication and the timeout applied. Each stub
 * is sent a request whose fields are filled with empty placeholder values by
 * prepareUserAccessWebService, prepareRiskWebService or inline setters. Failures set the shared
 * isExceptionOccurred flag, which is reset on entry and checked once at the end, except an
 * unauthorized reply, which aborts the test at once.
 */
package branobex.connector;

import functions.rfc.sap.document.sap_com.Char1;
import functions.rfc.sap.document.sap_com.Char3;
import functions.rfc.sap.document.sap_com.Char7;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc_style.functions.soap.sap.document.sap_com.GRAC_AUDIT_LOGS_WSStub;
import mc_style.functions.soap.sap.document.sap_com.GRAC_REQUEST_DETAILS_WSStub;
import mc_style.functions.soap.sap.document.sap_com.GRAC_USER_ACCES_WSStub;
import mc_style.functions.soap.sap.document.sap_com.GracIdmInboundAuditLogs;
import mc_style.functions.soap.sap.document.sap_com.GracIdmReqDetailsServices;
import mc_style.functions.soap.sap.document.sap_com.GracIdmRiskWoutNoServices;
import mc_style.functions.soap.sap.document.sap_com.GracIdmRiskWoutNoServicesResponse;
import mc_style.functions.soap.sap.document.sap_com.GracIdmUsrAccsReqServices;
import mc_style.functions.soap.sap.document.sap_com.GracIdmUsrAccsReqServicesExceptionException;
import mc_style.functions.soap.sap.document.sap_com.GracSSimobjLst;
import mc_style.functions.soap.sap.document.sap_com.GracSWsAddlAttrib;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiConnectorLst;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiMessage;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiObjidLst;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiUserInfo;
import mc_style.functions.soap.sap.document.sap_com.GracSWsOrgRule;
import mc_style.functions.soap.sap.document.sap_com.GracSWsOrgVal;
import mc_style.functions.soap.sap.document.sap_com.GracSWsReportType;
import mc_style.functions.soap.sap.document.sap_com.GracSWsReqhdr;
import mc_style.functions.soap.sap.document.sap_com.GracSWsRiskId;
import mc_style.functions.soap.sap.document.sap_com.GracSWsSimulation;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpCustfldVal;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpPrameterList;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpReqlineitem;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpUserGroup;
import mc_style.functions.soap.sap.document.sap_com.GracTSimobjLst;
import mc_style.functions.soap.sap.document.sap_com.GracTWsAddlAttrib;
import mc_style.functions.soap.sap.document.sap_com.GracTWsApiConnectorLst;
import mc_style.functions.soap.sap.document.sap_com.GracTWsApiObjidLst;
import mc_style.functions.soap.sap.document.sap_com.GracTWsOrgRule;
import mc_style.functions.soap.sap.document.sap_com.GracTWsOrgVal;
import mc_style.functions.soap.sap.document.sap_com.GracTWsReportType;
import mc_style.functions.soap.sap.document.sap_com.GracTWsRiskId;
import mc_style.functions.soap.sap.document.sap_com.GracTWsSimulation;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpCustfldVal;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpPrameterList;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpReqlineitem;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpUserGroup;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUserInfo;
import mc_style.functions.soap.sap.document.sap_com.ServiceStub;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.transport.http.impl.httpclient3.HttpTransportPropertiesImpl;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * <p>
 * This class is used to integrate with SAP GRC system.
 * </p>
 * <table border='1' cellpadding='3' cellspacing='0'>
 * 		<tr bgcolor='#CCCCCC'>
 * 			<th>Attribute</th>
 * 			<th>Description</th>
 * 			<th align='center'>Required</th>
 * 		</tr>
 * 		<tr>
 * 			<td>GRC/Risk Web Service Credentials</td>
 * 			<td>For authentication into the SAP GRC Web Services, the connector needs username and password for the Web Services.</td>
 * 			<td align='center'>Y</td>
 * 		</tr>
 * 		<tr>
 * 			<td>User Access URL</td>
 * 			<td>The web service binding URL for User Access Web Service in order to process the request and return necessary information. </td>
 * 			<td align='center'>Y</td>
 * 		</tr>
 * 		<tr>
 * 			<td>Request Details URL</td>
 * 			<td>The web service binding URL for Request Details Web Service in order to process the request and return necessary information.</td>
 * 			<td align='center'>Y</td>
 * 		</tr>
 * 		<tr>
 * 			<td>Audit Log URL</td>
 * 			<td>The web service binding URL for Inbound Audit Logs Web Service in order to process the request and return necessary information.</td>
 * 			<td align='center'>N</td>
 * 		</tr>	
 * 		<tr>
 * 			<td>Access Risk Analysis URL</td>
 * 			<td>The web service binding URL for Risk Analysis Web Service in order to process the request and return necessary information.</td>
 * 			<td align='center'>Y</td>
 * 		</tr>
 *      <tr>
 * 			<td>Request Initiation System</td>
 * 			<td>Request Initiation system.</td>
 * 			<td align='center'>Y</td>
 * 		</tr>
 * 		<tr>
 * 			<td>Connection Timeout</td>
 * 			<td>Enter the time out value in minutes. Connector will wait for the response of connection until specified timeout value is reached.<br> Default is 1 minute.</td>
 * 			<td align='center'>N</td>
 * 		</tr>
 * </table>
 * 
 */
public class SAPGRCConnector extends AbstractConnector {

	/**
	 * Shared static logger; every debug message below is built only inside an isDebugEnabled
	 * guard, so string concatenation costs nothing when debug is off.
	 */
	private static Log log = LogFactory.getLog(SAPGRCConnector.class);

	/**
	 * Keys of the map handed to prepareHeader: String values under the URL, user and password
	 * keys, and an Integer number of milliseconds under the timeout key.
	 */
	public static final String HEADER_WEB_SERVICE_URL = "url";

	public static final String HEADER_USER_NAME = "username";

	public static final String HEADER_PASSWORD = "password";

	public static final String HEADER_TIMEOUT = "responseTimeout";

	// For Test connection
	private static final String GRC_APP_GRC_USER_ID = "grc_user_id";

	/**
	 * Names of application attributes; the password is read with getEncryptedAttribute, every
	 * other key with getStringAttribute.
	 */
	private static final String GRC_APP_GRC_PASSWORD = "grc_password";

	private static final String GRC_APP_USER_ACCESS_URL = "grc_user_access_url";

	private static final String GRC_APP_REQUEST_DETAIL_URL = "grc_request_detail_url";

	/**
	 * The audit log URL is the one endpoint testConfiguration does not pass through
	 * inputValidator; a blank value simply skips the audit service test.
	 */
	private static final String GRC_APP_AUDIT_LOG_URL = "grc_audit_log_url";

	/**
	 * Holds a number of minutes as text, turned into milliseconds by getTimeout.
	 */
	private static final String GRC_APP_CONNECTION_TIMEOUT = "grc_connection_timeout";

	private static final String GRC_APP_REQUEST_INITIATION_SYSTEM = "grc_request_initiation_system";

	private static final String GRC_APP_RISK_ANALYSIS_URL = "grc_risk_analysis_url";

	/**
	 * Substring errorHandler looks for in exception messages to treat a failure as rejected
	 * credentials.
	 */
	public static final String ERROR_UNAUTHORIZED = "401";

	public static final String ERROR_AUTH_MISSING = "Authorization missing";

	/**
	 * One minute in milliseconds; getTimeout uses it both as the fallback and as the per-minute
	 * multiplier.
	 */
	public static final int TIMEOUT_IN_MILLISECONDS = 60000;

	/**
	 * Minutes used when the timeout attribute is blank; getTimeout turns "1" into 60000.
	 */
	public static final String DEFAULT_CONNECTION_TIMEOUT = "1";

	/**
	 * Object type sent in the risk analysis request; ROL below is the simulation object type.
	 */
	public static final String USR = "USR";

	public static final String ROL = "ROL";

	/**
	 * Placeholder value given to nearly every field of the test requests, so the calls only
	 * exercise reachability and authentication.
	 */
	public static final String EMPTY = "";

	/**
	 * Display names used only in validation messages, for example "Field 'User Access' should not
	 * be null, Please provide the valid value."
	 */
	public static final String APPL_USER_NAME = "Username";

	public static final String APPL_USER_ACCESS_URL = "User Access";

	public static final String APPL_REQUEST_DETAILS_URL = "Request Details";

	public static final String APPL_AUDIT_LOG_URL = "Audit Log";

	public static final String APPL_REQUEST_INITIATION_SYSTEM = "Request Initiation System";

	public static final String APPL_RISK_ANALYSIS_URL = "Risk Analysis";

	/**
	 * Set by errorHandler and by the risk response check, read at the end of testConfiguration; it
	 * is an instance field, so all calls on one connector instance share it.
	 */
	private boolean isExceptionOccurred;

	/**
	 * The application is handed to AbstractConnector, which provides the attribute getters used in
	 * testConfiguration.
	 */
	public SAPGRCConnector(Application app) {
		super(app);
	}

	@Override
	public List<Application.Feature> getSupportedFeatures() {
		// A new list is built on each call; the two flags match getObject and iterateObjects,
		// which both throw.
		List<Application.Feature> features = new ArrayList<Application.Feature>();

		features.add(Application.Feature.NO_RANDOM_ACCESS);
		features.add(Application.Feature.NO_AGGREGATION);

		return features;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<AttributeDefinition> getDefaultAttributes() {
		
		// Only the three URL attributes are declared, each with a template value showing the
		// expected service path; the parts in angle brackets are meant to be replaced with the
		// real host and binding.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		config.add(new AttributeDefinition(GRC_APP_USER_ACCESS_URL, "string", APPL_USER_ACCESS_URL, true, "http://<SAP GRC Host Name>/sap/bc/srt/rfc/sap/grac_user_acces_ws<WebService Binding URL>"));
		config.add(new AttributeDefinition(GRC_APP_REQUEST_DETAIL_URL, "string", APPL_REQUEST_DETAILS_URL, true, "http://<SAP GRC Host Name>/sap/bc/srt/rfc/sap/grac_request_details_ws<WebService Binding URL>"));
		config.add(new AttributeDefinition(GRC_APP_RISK_ANALYSIS_URL, "string", APPL_RISK_ANALYSIS_URL, true, "http://<SAP GRC Host Name>/sap/bc/srt/rfc/sap/grac_risk_analysis_wout_no_ws<WebService Binding URL>"));
		
		return config;

	}

	/**
	 * Test connection for SAP GRC connector.
	 * <p>
	 * This method will test the connection with the configured URLs.
	 * <br>
	 * <ul>
	 * <li>User Access URL.</li>
	 * <li>Request Details URL.</li>
	 * <li>Audit Log URL (if specified)</li>
	 * <li>Access Risk Analysis URL</li>
	 * </ul>
	 * </p>
	 * 
	 * @throws ConnectorException
	 * 
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		// Cleared first so a failure recorded by an earlier test run on this instance cannot fail
		// this one.
		isExceptionOccurred = false;
		/* Getting application configuration details */
		String username = this.getStringAttribute(GRC_APP_GRC_USER_ID);
		// Validating input parameters
		inputValidator(APPL_USER_NAME, username);
		String password = null;
		// A failure to read the password is rethrown as a ConnectorException, ending the test
		// before any network call.
		try {
			password = this.getEncryptedAttribute(GRC_APP_GRC_PASSWORD);
		} catch (GeneralException e) {
			if (log.isDebugEnabled()) {
				log.debug("Could not fetch password. " + e.getMessage(), e);
			}
			throw new ConnectorException("Could not fetch password. " + e.getMessage(), e);
		}

		// An empty password is rejected here rather than letting the services return an
		// unauthorized reply.
		if (Util.isNullOrEmpty(password)) {
			if (log.isDebugEnabled()) {
				log.debug("Password can not be blank.");
			}
			throw new ConnectorException("Password can not be blank.");
		}

		String user_access_url = this.getStringAttribute(GRC_APP_USER_ACCESS_URL);
		// Validating input parameters
		inputValidator(APPL_USER_ACCESS_URL, user_access_url);
		String request_details_url = this.getStringAttribute(GRC_APP_REQUEST_DETAIL_URL);
		// Validating input parameters
		inputValidator(APPL_REQUEST_DETAILS_URL, request_details_url);
		
		String request_initiation_system = this.getStringAttribute(GRC_APP_REQUEST_INITIATION_SYSTEM);
		// Validating input parameters
		inputValidator(APPL_REQUEST_INITIATION_SYSTEM, request_initiation_system);
		
		// A blank timeout falls back to one minute; a non-blank but unusable value is handled
		// inside getTimeout.
		String timeout = this.getStringAttribute(GRC_APP_CONNECTION_TIMEOUT);
		if(Util.isNullOrEmpty(timeout)) {
			timeout = DEFAULT_CONNECTION_TIMEOUT;
		}
		int milliseconds = 0;
		// For example, the text "5" gives 5 * 60000 = 300000 milliseconds, used for the connect,
		// socket and request timeouts.
		milliseconds = getTimeout(timeout);
		String audit_log_url = this.getStringAttribute(GRC_APP_AUDIT_LOG_URL);
		String risk_analysis_url = this.getStringAttribute(GRC_APP_RISK_ANALYSIS_URL);
		// Validating input parameters
		inputValidator(APPL_RISK_ANALYSIS_URL, risk_analysis_url);

		// One map is reused for every stub, and only its URL entry is overwritten before each
		// prepareHeader call. Each stub takes the URL present at the moment it is built, so each
		// put must stay ahead of its matching prepareHeader call.
		Map<String, Object> headerInfo = new HashMap<String, Object>();
		headerInfo.put(HEADER_USER_NAME, username);
		headerInfo.put(HEADER_PASSWORD, password);
		headerInfo.put(HEADER_TIMEOUT, milliseconds);
		headerInfo.put(HEADER_WEB_SERVICE_URL, user_access_url);
		GRAC_USER_ACCES_WSStub userAccessRequestServiceStub = (GRAC_USER_ACCES_WSStub) prepareHeader(GRAC_USER_ACCES_WSStub.class, headerInfo);
		headerInfo.put(HEADER_WEB_SERVICE_URL, request_details_url);
		GRAC_REQUEST_DETAILS_WSStub requestDetailsServiceStub = (GRAC_REQUEST_DETAILS_WSStub) prepareHeader(GRAC_REQUEST_DETAILS_WSStub.class, headerInfo);

		if (log.isDebugEnabled()) {
			log.debug("Testing the connection to User Access Web Service.");
		}
		GracIdmUsrAccsReqServices userReq = new GracIdmUsrAccsReqServices();
		// Fills every field of the user access request with empty placeholder values; the response
		// to this call is not inspected.
		prepareUserAccessWebService(userReq);

		try {
			// Any remote or service fault goes to errorHandler: an unauthorized reply throws, any
			// other failure only sets the flag, and testing moves on to the next service.
			userAccessRequestServiceStub.gracIdmUsrAccsReqServices(userReq);
			if (log.isDebugEnabled()) {
				log.debug("Connection to User Access Request Web Service is Successful.");
			}
		} catch (RemoteException e) {
			if (log.isDebugEnabled()) {
				log.debug("Connection to User Access Request Web Service is failed.");
			}

			errorHandler(e);

		} catch (GracIdmUsrAccsReqServicesExceptionException e) {
			if (log.isDebugEnabled()) {
				log.debug("Connection to User Access Request Web Service is failed.");
			}

			errorHandler(e);

		}

		if (log.isDebugEnabled()) {
			log.debug("Testing the connection to Request Details Web Service.");
		}
		// Create GracIdmReqDetailsServices instance
		GracIdmReqDetailsServices requestDetailsService = new GracIdmReqDetailsServices();

		// Empty language and request number; only whether the call completes matters, and the
		// response is discarded.
		requestDetailsService.setLanguage(getGracString(EMPTY));
		requestDetailsService.setRequestNumber(getGracString(EMPTY));
		

		try {
			requestDetailsServiceStub.gracIdmReqDetailsServices(requestDetailsService);

			if (log.isDebugEnabled()) {
				log.debug("Connection to Request Details Web Service is Successful.");
			}
		} catch (RemoteException e) {
			if (log.isDebugEnabled()) {
				log.debug("Connection to Request Details Web Service is failed.");
			}

			errorHandler(e);

		}

		// The audit service is tested only when its URL is configured; its stub is built from the
		// same credentials and timeout.
		if (Util.isNotNullOrEmpty(audit_log_url)) {
			if (log.isDebugEnabled()) {
				log.debug("Testing the connection to Audit Logs Web Service.");
			}
			headerInfo.put(HEADER_WEB_SERVICE_URL, audit_log_url);
			GRAC_AUDIT_LOGS_WSStub auditLogServiceStub = (GRAC_AUDIT_LOGS_WSStub) prepareHeader(GRAC_AUDIT_LOGS_WSStub.class, headerInfo);
			// Create GracIdmInboundAuditLogs instance
			GracIdmInboundAuditLogs gracIdmInboundAuditLogs = new GracIdmInboundAuditLogs();
			gracIdmInboundAuditLogs.setRequestNumber(getGracString(EMPTY));
			
			try {
				auditLogServiceStub.gracIdmInboundAuditLogs(gracIdmInboundAuditLogs);
				if (log.isDebugEnabled()) {
					log.debug("Connection to Audit Logs Web Service is Successful.");
				}
			} catch (RemoteException e) {
				if (log.isDebugEnabled()) {
					log.debug("Connection to Audit Logs Web Service is failed.");
				}

				errorHandler(e);

			}
		}
		if (Util.isNotNullOrEmpty(risk_analysis_url)) {
			if (log.isDebugEnabled()) {
				log.debug("Testing the connection to Access Risk Analysis Web Service.");
			}
			// The URL entry is switched last to the risk analysis endpoint; ServiceStub is the
			// stub type prepareHeader maps to this service.
			headerInfo.put(HEADER_WEB_SERVICE_URL, risk_analysis_url);
			ServiceStub riskAnalysisServiceStub = (ServiceStub) prepareHeader(ServiceStub.class, headerInfo);
			// Create GracIdmRiskWoutNoServices instance
			GracIdmRiskWoutNoServices gracIdmRiskWoutNoServices = new GracIdmRiskWoutNoServices();

			prepareRiskWebService(gracIdmRiskWoutNoServices);
			try {
				// Here a completed call can still count as a failure. If the reply carries a
				// message number of "4", the flag is set, while any other number, or a missing
				// response, message or number, counts as success.
				GracIdmRiskWoutNoServicesResponse serviceResponse = riskAnalysisServiceStub.gracIdmRiskWoutNoServices(gracIdmRiskWoutNoServices);
				if (null != serviceResponse) {
					GracSWsApiMessage returnMessage = serviceResponse.getMsgReturn();
					if (null != returnMessage) {
						Char3 msgNo = returnMessage.getMsgNo();
						if (null != msgNo) {
							String messageNo = msgNo.getChar3();
							if (messageNo.equals("4")) {
								isExceptionOccurred = true;
								if (log.isDebugEnabled()) {
									// Message type and statement are read only for logging; the
									// detailed line is logged only when both are non-empty,
									// otherwise a generic line is logged.
									String messageType = null;// Message Type
									String messageStatement = null;// Details of the reason for giving the message
																	// type.
									Char7 msgTypeChar7 = returnMessage.getMsgType();
									if (null != msgTypeChar7)
										messageType = msgTypeChar7.toString();
									functions.rfc.sap.document.sap_com.String msgStatement = returnMessage.getMsgStatement();
									if (null != msgStatement)
										messageStatement = msgStatement.toString();
									if (Util.isNotNullOrEmpty(messageStatement) && Util.isNotNullOrEmpty(messageType))
										log.debug("Connection failed for Access Risk Analysis web service. Please ensure that authorizations provided to the user are correct. Message Type : " + messageType + ", Message Reason : " + messageStatement);
									else
										log.debug("Connection failed for Access Risk Analysis web service. Please ensure that authorizations provided to the user are correct.");
								}
							}
						}
					}
				}
			} catch (RemoteException e) {
				// Transport failures take the same errorHandler path as the other services.
				if (log.isDebugEnabled()) {
					log.debug("Connection to Access Risk Analysis Web Service is failed.");
				}

				errorHandler(e);
			}
		}
		// One combined exception is raised after all services have been tried, so the debug log
		// holds the individual reasons.
		if (isExceptionOccurred) {
			throw new ConnectorException("Connection to one or more web service URL is failed. The issue might be related to network connection or service account permissions. Please check the logs for more details.");
		}	
	}
	
	/**
	 * Builds the risk analysis request. It sets object type USR, one connector entry and one
	 * object id entry, and one simulation entry of type ROL holding a single empty simulation
	 * object id; every other field set here is an empty string or character.
	 */
	private void prepareRiskWebService(GracIdmRiskWoutNoServices gracIdmRiskWoutNoServices) {
		// Input values for risk analysis web service
		gracIdmRiskWoutNoServices.setLanguage(getGracString(EMPTY));
		GracTWsAddlAttrib addlAttribList = new GracTWsAddlAttrib();
		GracSWsAddlAttrib addlAttribItem = new GracSWsAddlAttrib();
		addlAttribItem.setAddlAttrib(getGracString(EMPTY));
		addlAttribList.addItem(addlAttribItem);// Setting values in list
		gracIdmRiskWoutNoServices.setApplicationType(getGracString(EMPTY));// Application type
		gracIdmRiskWoutNoServices.setBusinessProc(getGracString(EMPTY));// Business process
		gracIdmRiskWoutNoServices.setHitCount(getIntAttribute(EMPTY));// Hit count
		gracIdmRiskWoutNoServices.setReportFormat(getGracString(EMPTY));// Format of the report
		gracIdmRiskWoutNoServices.setRiskLevel(getGracString(EMPTY));// Risk level
		gracIdmRiskWoutNoServices.setRoleType(getGracString(EMPTY));// Role type
		gracIdmRiskWoutNoServices.setRuleId(getGracString(EMPTY));// Rule ID
		gracIdmRiskWoutNoServices.setRuleSetId(getGracString(EMPTY));// Rule Set ID
		gracIdmRiskWoutNoServices.setSimulationRiskOnly(getGracChar(EMPTY));// Simulation risk only flag
		gracIdmRiskWoutNoServices.setUserGroup(getGracString(EMPTY));// User Group
		gracIdmRiskWoutNoServices.setUserType(getGracString(EMPTY));// User type
		// USR is the only non-empty value in the top-level risk request fields.
		gracIdmRiskWoutNoServices.setObjectType(getGracString(USR));// Type of Object for which Risk Analysis is done
		gracIdmRiskWoutNoServices.setOrgLevel(getGracString(EMPTY));// Org Level
		GracTWsApiConnectorLst connectorList = new GracTWsApiConnectorLst();
		GracSWsApiConnectorLst connectorItem = new GracSWsApiConnectorLst();
		connectorItem.setConnector(getGracString(EMPTY));
		connectorList.addItem(connectorItem);
		gracIdmRiskWoutNoServices.setConnectorId(connectorList);
		GracTWsApiObjidLst objectIdList = new GracTWsApiObjidLst();
		GracSWsApiObjidLst objectIdItem = new GracSWsApiObjidLst();
		objectIdItem.setObjid(getGracString(EMPTY));
		objectIdList.addItem(objectIdItem);
		gracIdmRiskWoutNoServices.setObjectId(objectIdList);

		GracTWsOrgRule orgRuleList = new GracTWsOrgRule();
		GracSWsOrgRule orgRuleItem = new GracSWsOrgRule();
		orgRuleItem.setOrgRule(getGracString(EMPTY));
		orgRuleList.addItem(orgRuleItem);

		GracTWsOrgVal orgValList = new GracTWsOrgVal();
		GracSWsOrgVal orgValItem = new GracSWsOrgVal();
		orgValItem.setOrgVal(getGracString(EMPTY));
		orgValList.addItem(orgValItem);

		GracTWsReportType reportTypeList = new GracTWsReportType();
		GracSWsReportType reportTypeItem = new GracSWsReportType();
		reportTypeItem.setReportType(getGracString(EMPTY));
		reportTypeList.addItem(reportTypeItem);

		// risk id item
		GracTWsRiskId riskIdList = new GracTWsRiskId();
		GracSWsRiskId riskIdItem = new GracSWsRiskId();
		riskIdItem.setRiskId(getGracString(EMPTY));
		riskIdList.addItem(riskIdItem);

		// simulation item
		GracTWsSimulation simulationList = new GracTWsSimulation();
		GracSWsSimulation simulationItem = new GracSWsSimulation();
		simulationItem.setConnector(getGracString(EMPTY));
		// The simulation object type is ROL, while the other simulation fields stay empty.
		simulationItem.setSimuobtype(getGracString(ROL));
		simulationItem.setExcludesimu(getGracChar(EMPTY));
		GracTSimobjLst simulationObjectIdList = new GracTSimobjLst();
		GracSSimobjLst simulationObjectIdItem = new GracSSimobjLst();
		simulationObjectIdItem.setSimuobjid(getGracString(EMPTY));
		simulationObjectIdList.addItem(simulationObjectIdItem);
		simulationItem.setSimuobjidLst(simulationObjectIdList);
		simulationList.addItem(simulationItem);
		// The simulation list is attached last, after its nested object id list is complete.
		gracIdmRiskWoutNoServices.setSimulation(simulationList);
	}

	/**
	 * Wraps a Java string in the generated one-character type required by fields such as the
	 * simulation flags.
	 */
	private Char1 getGracChar(String javaString) {
		Char1 gracChar = new Char1();
		gracChar.setChar1(javaString);
		return gracChar;
	}

	/**
	 * Return the timeout values
	 * @param timeout timeout in minutes
	 * @return timeout in milliseconds
	 */
	private int getTimeout(String timeout){		
		// Starts from the one-minute default and is replaced only by a positive parsed value. For
		// example, "2" gives 120000, while "0", "-3" or "abc" all keep 60000.
		int conectionTimeout = TIMEOUT_IN_MILLISECONDS;
		if (Util.isNotNullOrEmpty(timeout) && Util.isInt(timeout)) {
			try {
				int timeInMinutes = Integer.parseInt(timeout);
				if (timeInMinutes > 0) {
					conectionTimeout = timeInMinutes * TIMEOUT_IN_MILLISECONDS;
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Error while parsing the timeout, setting default timeout as 1 minute " + e.getMessage(), e);
				}
			}
		}
		return conectionTimeout;
	}
	
	/**
	 * For Server side input validation
	 * 
	 * @param fieldName
	 * @param input
	 * @throws ConnectorException
	 */
	private void inputValidator(String fieldName, String input) throws ConnectorException {
		// Null and empty values are both rejected, and the first missing field ends
		// testConfiguration with its display name in the message.
		if (Util.isNullOrEmpty(input)) {
			if (log.isDebugEnabled()) {
				log.debug("Field '" + fieldName + "' is null, Please provide the valid input");
			}
			throw new ConnectorException("Field '" + fieldName + "' should not be null, Please provide the valid value.");
		}
	}

	/**
	 * This method handle the exception occurs while connecting the web service
	 * 
	 * @param e
	 * @throws ConnectorException
	 */
	private void errorHandler(Exception e) throws ConnectorException {
		// The message may be null, for example on exceptions created without one; the null check
		// below prevents a NullPointerException.
		String errMsg = e.getMessage();
		/*
		 * If error message contains 401, it's an authentication error.
		 */
		if (errMsg != null && errMsg.contains(ERROR_UNAUTHORIZED)) {
			if (log.isDebugEnabled()) {
				log.debug("Test Connection failed. Please provide correct authentication credentials. " + e);
			}
			throw new ConnectorException("Test Connection failed. Please provide correct authentication credentials.");
		}

		// Other failures are recorded rather than thrown, so the caller goes on to test the
		// remaining services.
		isExceptionOccurred = true;
		if (log.isDebugEnabled()) {
			log.debug("Test Connection failed. Reason: " + e);
		}
	}

	/**
	 * Prepares the basic authenticator used for the web service calls.
	 * 
	 * @param url
	 * @param userid
	 * @param password
	 * @return HttpTransportPropertiesImpl.Authenticator
	 * @throws ConnectorException
	 */
	private static HttpTransportPropertiesImpl.Authenticator prepareAuthentiction(String url, String userid, String password) throws ConnectorException {
		// Code to send Username and Password.
		HttpTransportPropertiesImpl.Authenticator basicAuthenticator = new HttpTransportPropertiesImpl.Authenticator();
		// Only the Basic scheme is offered, and preemptive mode sends the credentials with the
		// first request instead of waiting for a challenge.
		List<String> authSchemes = new ArrayList<String>();
		authSchemes.add("Basic");
		basicAuthenticator.setAuthSchemes(authSchemes);
		basicAuthenticator.setUsername(userid);
		basicAuthenticator.setPassword(password);
		basicAuthenticator.setPreemptiveAuthentication(true);
		return basicAuthenticator;
	}

	/**
	 * Builds a stub for one of four exact stub classes and configures authentication and timeouts
	 * from headerInfo. The map must hold a URL, user name and password as Strings and the timeout
	 * as an Integer; the same map may be reused with a different URL between calls.
	 */
	public static Stub prepareHeader(Class<?> clazz, Map<String, Object> headerInfo) throws ConnectorException {
		// An empty map is rejected before any value is read.
		if (Util.isEmpty(headerInfo)) {
			throw new ConnectorException("Required parameters should be provided in order to prepare the request headers.");
		}

		// The debug log prints a copy of the map with the password entry removed, leaving the
		// caller's map untouched.
		if (log.isDebugEnabled()) {
			// Above map contains password clear text, Just used while debugging.
			HashMap<String, Object> credentialMapWithoutPassword = new HashMap<String, Object>();
			credentialMapWithoutPassword.putAll(headerInfo);
			credentialMapWithoutPassword.remove(SAPGRCConnector.HEADER_PASSWORD);
			log.debug("SAP GRC Credential map : " + credentialMapWithoutPassword.toString());
		}
		String url = (String) headerInfo.get(HEADER_WEB_SERVICE_URL);
		String userid = (String) headerInfo.get(HEADER_USER_NAME);
		String password = (String) headerInfo.get(HEADER_PASSWORD);
		// Unboxing fails with a NullPointerException if no timeout is present, and with a
		// ClassCastException if it is not an Integer.
		int timeout = (Integer) headerInfo.get(HEADER_TIMEOUT);

		Stub serviceStub = null;
		try {

			// Classes are matched by identity, so a subclass is not accepted; an unknown class
			// raises a ConnectorException, which the AxisFault catch below does not intercept.
			if (clazz == GRAC_USER_ACCES_WSStub.class) {
				serviceStub = new GRAC_USER_ACCES_WSStub(url);
			} else if (clazz == GRAC_REQUEST_DETAILS_WSStub.class) {
				serviceStub = new GRAC_REQUEST_DETAILS_WSStub(url);
			} else if (clazz == GRAC_AUDIT_LOGS_WSStub.class) {
				serviceStub = new GRAC_AUDIT_LOGS_WSStub(url);

			} else if (clazz == ServiceStub.class) {
				serviceStub = new ServiceStub(url);

			} else {

				throw new ConnectorException("Could not intialize class " + clazz.getName());

			}

			HttpTransportPropertiesImpl.Authenticator basicAuthenticator = prepareAuthentiction(url, userid, password);
			// Axis2 option keys: the first installs the Basic authenticator, the second turns
			// chunked transfer encoding off for requests from this stub.
			serviceStub._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", basicAuthenticator);
			serviceStub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");
			if (log.isDebugEnabled()) {
				log.debug("Received Timeout : " + timeout);
			}
			// Connection and socket timeouts.
			serviceStub._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", new Integer(timeout));
			serviceStub._getServiceClient().getOptions().setProperty("SO_TIMEOUT", new Integer(timeout));

			// Timeout for the request itself.
			serviceStub._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);

		} catch (AxisFault e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception occurred while preparing request header: " + e, e);
			}
			throw new ConnectorException("Exception occurred while preparing request header: " + e.getMessage(), e);
		}
		return serviceStub;
	}

	/**
	 * This method prepares the input values for User Access Web Service.
	 * 
	 * @param userReq
	 */
	@SuppressWarnings("unused")
	private void prepareUserAccessWebService(GracIdmUsrAccsReqServices userReq) {

		userReq.setLanguage(getGracString(EMPTY));

		GracSWsReqhdr header = new GracSWsReqhdr();
		header.setReqtype(getGracString(EMPTY));// Request Type
		header.setPriority(getGracString(EMPTY));// Priority for request
		header.setReqInitSystem(getGracString(EMPTY));// Request initiation system name
		header.setRequestorid(getGracString(EMPTY));// Requester User ID
		header.setEmail(getGracString(EMPTY));
		header.setRequestReason(getGracString(EMPTY));// User request reason
		header.setReqDueDate(getGracString(EMPTY));// Request Due Date
		header.setFuncarea(getGracString(EMPTY));// Functional Area
		header.setBproc(getGracString(EMPTY));// Business Process
		userReq.setRequestHeaderData(header);

		// Object for "Parameter" table
		GracTWsUaIpPrameterList parameterList = new GracTWsUaIpPrameterList();
		GracSWsUaIpPrameterList parameterItem = new GracSWsUaIpPrameterList();
		parameterItem.setParameter(getGracString(EMPTY));
		parameterItem.setParameterValue(getGracString(EMPTY));
		parameterItem.setParameterDesc(getGracString(EMPTY));
		parameterList.addItem(parameterItem);
		userReq.setParameter(parameterList);

		// Object for "Custom_Fields_Val" table
		GracTWsUaIpCustfldVal customValList = new GracTWsUaIpCustfldVal();
		GracSWsUaIpCustfldVal customValItem = new GracSWsUaIpCustfldVal();
		customValItem.setFieldname(getGracString(EMPTY));
		customValItem.setValue(getGracString(EMPTY));
		customValList.addItem(customValItem);
		userReq.setCustomFieldsVal(customValList);

		GracTWsUaIpUserGroup userGroupList = new GracTWsUaIpUserGroup();
		GracSWsUaIpUserGroup userGroupItem = new GracSWsUaIpUserGroup();
		userGroupItem.setUserGroup(getGracString(EMPTY));// User Group
		userGroupItem.setUserGroupDesc(getGracString(EMPTY));// User Group description
		userGroupList.addItem(userGroupItem);
		userReq.setUserGroup(userGroupList);

		// Request Line Item
		GracTWsUaIpReqlineitem lineItem = new GracTWsUaIpReqlineitem();
		GracSWsUaIpReqlineitem swLineItem = new GracSWsUaIpReqlineitem();
		swLineItem.setItemName(getGracString(EMPTY)); // role id
		swLineItem.setConnector(getGracString(EMPTY)); // connector id
		swLineItem.setProvItemType(getGracString(EMPTY));// Provisioning Item Type
		swLineItem.setProvType(getGracString(EMPTY));// Provisioning Type
		swLineItem.setProvStatus(getGracString(EMPTY));// Provisioning Status
		swLineItem.setAssignmentType(getGracString(EMPTY)); // Assignment Type
		swLineItem.setProvAction(getGracString(EMPTY));// Provisioning Action
		swLineItem.setRoleType(getGracString(EMPTY));// Role Type
		swLineItem.setValidFrom(getGracString(EMPTY));// User Validity From Date
		swLineItem.setValidTo(getGracString(EMPTY));// User Validity To Date
		swLineItem.setFfOwner(getGracString(EMPTY));// FireFighter Owner
		swLineItem.setComments(getGracString(EMPTY));// Comments for Request Line Item
		lineItem.addItem(swLineItem);
		userReq.setRequestedLineItem(lineItem);

		// One user info row with every field empty, attached last as the request's user info
		// table.
		GracTWsUserInfo userInfo = new GracTWsUserInfo();
		GracSWsApiUserInfo swUserInfo = new GracSWsApiUserInfo();
		swUserInfo.setUserid(getGracString(EMPTY));
		swUserInfo.setFname(getGracString(EMPTY));
		swUserInfo.setLname(getGracString(EMPTY));
		swUserInfo.setEmail(getGracString(EMPTY));
		swUserInfo.setManager(getGracString(EMPTY));
		swUserInfo.setTitle(getGracString(EMPTY));
		swUserInfo.setSncName(getGracString(EMPTY));

		swUserInfo.setUnsecSnc(getGracString(EMPTY));
		swUserInfo.setAccno(getGracString(EMPTY));
		swUserInfo.setUserGroup(getGracString(EMPTY));
		swUserInfo.setValidFrom(getGracString(EMPTY));
		swUserInfo.setValidTo(getGracString(EMPTY));

		swUserInfo.setEmpposition(getGracString(EMPTY));
		swUserInfo.setEmpjob(getGracString(EMPTY));
		swUserInfo.setPersonnelno(getGracString(EMPTY));
		swUserInfo.setPersonnelarea(getGracString(EMPTY));

		swUserInfo.setCommMethod(getGracString(EMPTY));
		swUserInfo.setFax(getGracString(EMPTY));
		swUserInfo.setTelnumber(getGracString(EMPTY));
		swUserInfo.setDepartment(getGracString(EMPTY));
		swUserInfo.setCompany(getGracString(EMPTY));

		swUserInfo.setLocation(getGracString(EMPTY));
		swUserInfo.setCostcenter(getGracString(EMPTY));
		swUserInfo.setPrinter(getGracString(EMPTY));
		swUserInfo.setPrinter(getGracString(EMPTY));
		swUserInfo.setOrgunit(getGracString(EMPTY));

		swUserInfo.setEmptype(getGracString(EMPTY));
		swUserInfo.setManagerEmail(getGracString(EMPTY));
		swUserInfo.setManagerFirstname(getGracString(EMPTY));
		swUserInfo.setManagerLastname(getGracString(EMPTY));

		swUserInfo.setStartMenu(getGracString(EMPTY));
		swUserInfo.setLogonLang(getGracString(EMPTY));
		swUserInfo.setDecNotation(getGracString(EMPTY));
		swUserInfo.setDateFormat(getGracString(EMPTY));
		swUserInfo.setAlias(getGracString(EMPTY));
		swUserInfo.setUserType(getGracString(EMPTY));
		userInfo.addItem(swUserInfo);
		userReq.setUserInfo(userInfo);
	}

	/**
	 * Wraps a Java string in the generated string type; the full package name is needed because
	 * java.lang.String is also in use in this class.
	 */
	private functions.rfc.sap.document.sap_com.String getGracString(String javaString) {
		functions.rfc.sap.document.sap_com.String gracString = new functions.rfc.sap.document.sap_com.String();
		gracString.setString(javaString);
		return gracString;
	}

	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
		// Throws an unchecked UnsupportedOperationException rather than ConnectorException,
		// consistent with NO_RANDOM_ACCESS.
		throw new UnsupportedOperationException("getObject operation not supported");
	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		// Throws an unchecked UnsupportedOperationException, consistent with NO_AGGREGATION.
		throw new UnsupportedOperationException("iterateObjects operation not supported");
	}
}
