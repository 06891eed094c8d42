package eldevan.connector;

import connector.common.Util;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus;
import eldevan.connector.Epic.webservices.personnelmanagement2012.DeleteUser;
import eldevan.connector.Epic.webservices.personnelmanagement2012.DeleteUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_DeleteUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_DeleteUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserResponseE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ViewUserE;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserStub;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Connector for Epic applications.
 */
public class EPICConnector extends AbstractConnector {

	PersonnelManagementStub stub2012 = null;
	eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014=null;
	UserStub  stubUser2011 =null;

	private Calendar mumpsEpoch = null;
	
	boolean isSetPwd=false;

	
	private Map<String, String> blockReasonCodesMap = new HashMap<String, String>();


	/**
	 * Deletes the Epic user with the given input parameters.
	 * @param deleteRequest Request of type DeleteUser which holds the input parameters required to locate the user on Epic.
	 * @return Response of type DeleteUserResponse containing the status of deletion.
	 */
	private DeleteUserResponse deleteUser(DeleteUser deleteRequest) {
		if (log.isDebugEnabled()) {
			log.debug("Entering deleteUser()...");
		}

		DeleteUserResponse deleteResponse = null;

		try {
			deleteResponse = this.stub2012.deleteUser(deleteRequest);
		} catch (RemoteException e) {
			if (e.getCause() instanceof UnknownHostException) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
						+ "b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
				throw ex;
			} else if (this.compareExceptionMessage(e, "timed out")) {
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the Epic system host is reachable"
						+ " and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			} else if (this.compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
					|| this.compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
				throw ex;
			} else {
				//This handles the case of URL resource part not provided in config url.
				if(this.compareExceptionMessage(e, "404")){
					String path = null;
					try {
						path = new URL(this.config.getString("xmlURL")).getPath();
					} catch (MalformedURLException malformedUrlException) {
						if (log.isWarnEnabled()) {
							log.warn("The URL '" + this.config.getString("xmlURL") + "' is malformed. " + e.getMessage());
						}
					}
					
					
					InvalidConfigurationException ex = new InvalidConfigurationException(e);
					ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
					ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in Epic URL is correct. "
							+ "The URL resource is '" + path + "' b) Ensure the scheme provided in Epic URL is correct. ");
					throw ex;
				}

				if (e.getMessage() != null && (e.getMessage() != null && (e.getMessage().contains("NO-USER-FOUND") || e.getMessage().contains("INVALID-RECORD-TYPE")))) {
					throw new ObjectNotFoundException("An object named '" + deleteRequest.getUserID() + "' was not found.", null, null);
				}

				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			}
		} catch (IPersonnelManagement2012_DeleteUser_ApplicationFault_FaultMessage e) {
			String faultMessage = getFaultMessage(stub2012);
			if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
				throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
						"Furnish appropriate permission to the Admin user on the deleteUser web service.", e);
			} else if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
				throw new ObjectNotFoundException("An object named '" + deleteRequest.getUserID() + "' was not found.", null, null);
			} else {
				throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, null , e);
			}
		} catch (IPersonnelManagement2012_DeleteUser_InternalFault_FaultMessage e) {
			//INTERNAL ERROR
			ConnectionFailedException ex = new ConnectionFailedException(e);
			ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2012));
			ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host." 
					+ "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting deleteUser()...");
		}

		return deleteResponse;
	}

	/**
	 * Unblocks the Epic account
	 * 
	 *  Update User
	 */
	@Override
	public Result unlock(String nativeIdentifier, Map<String, Object> options) {
		if (log.isDebugEnabled()) {
			log.debug("Entering unlock()...");
			log.debug("Unlock the account '" + nativeIdentifier + "'.");
		}

		Result result = new Result(Result.Status.Committed);

		try {
			this.connectPersonnelManagement2014Module();
			this.verifyAdminUser();

			String contactComment = "Epic login unblocked by BranoBex Identity Management.";

			/*Unlock by update user*/
			ViewUserE viewUserRequest = new ViewUserE();
			viewUserRequest.setUserID(nativeIdentifier);
			viewUserRequest.setUserIDType("External");

			PersonnelManagementViewUser2Response viewUserResponse = this.getViewUserResponse(nativeIdentifier);
			BlockStatus blockStatus = viewUserResponse.getBlockStatus();

			/*Unblock only blocked account*/
			if (blockStatus != null && blockStatus.getIsBlocked()) {
				
				/*Unblock based on lockReasonCode*/
				String lockReasonCode = this.otos(this.config.getAttribute("lockReasonCode"));
				if(Util.isNullOrEmpty(lockReasonCode))
				{
					if (log.isDebugEnabled()) {
						log.debug("Defaulting lock reason code to 10");
					}
					
					lockReasonCode = "10";
				}
				
				String blockReason = blockStatus.getReason();
				if(blockReason != null && this.blockReasonCodesMap != null && blockReason.trim().equals(this.blockReasonCodesMap.get(lockReasonCode)))
				{
					if (log.isDebugEnabled()) {
						log.debug("Account detected as locked. Executing unlock.");
					}
					
					UpdateUserE unlockUserRequest = new UpdateUserE();
					unlockUserRequest.setUserID(nativeIdentifier);
					unlockUserRequest.setUserIDType("External");
					BlockStatus status = new BlockStatus();
					status.setIsBlocked(false);
					unlockUserRequest.setBlockStatus(status);
					ArrayOfItem arrayOfItems=new ArrayOfItem();
					eldevan.connector.Epic.webservices.personnelmanagement2012.Item item=new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
					item.setMode("Replace");
					item.setName("BlockStatus");
					arrayOfItems.addItem(item);
					unlockUserRequest.setItems(arrayOfItems);
					processContactComment(unlockUserRequest, contactComment, options);
					UpdateUserResponseE res =updateUser(unlockUserRequest);
					if(res.getUpdateUserResult()!=null){
						result.setStatus(Result.Status.Committed);
					}
				}
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to unlock the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to unlock the account '" + nativeIdentifier + "'. "
					+ e.getMessage(), null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting unlock()...");
		}

		return result;
	}
	
	/**
	 * Locks the Epic account
	 */
	public Result lock(String nativeIdentifier,Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

		if (log.isDebugEnabled()) {
			log.debug("Entering lock");
		}
		this.connectPersonnelManagement2014Module();
		this.verifyAdminUser();
		Result result = new Result(Result.Status.Committed);
		
		try
		{
			UpdateUserE lockUsr = new UpdateUserE();
			lockUsr.setUserID(nativeIdentifier);
			lockUsr.setUserIDType("External");
			BlockStatus status = new BlockStatus();
			status.setIsBlocked(true);
			status.setComment("BranobexBlocked");
			lockUsr.setBlockStatus(status);
			ArrayOfItem item=new ArrayOfItem();
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item items=new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			items.setMode("Replace");
			items.setName("BlockStatus");
			item.addItem(items);
			lockUsr.setItems(item);
			
			if (log.isDebugEnabled()) {
				log.debug("Calling Update User For lock User");
			}
			
			UpdateUserResponseE res=stub2014.updateUser(lockUsr);
			PersonnelManagementUpdateUser2Response response= res.getUpdateUserResult();
			
			if(response.getMessages()!=null){
				String [] message=response.getMessages().getString();
				if(message.length>0){
					
					result.setStatus(Result.Status.Committed);
					if(log.isDebugEnabled()){
						log.debug("Locked User Successfully");
					}
				}
			}
			
			stub2014.cleanup();

		}catch (ObjectNotFoundException e) {
			if(log.isErrorEnabled()){
				log.error("User Not Found: ",e);
				}				
				throw e;
		} catch (IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage  e) {

			String faultMessage = getFaultMessage(stub2014);
			if(log.isErrorEnabled()){
				log.error("Lock User failed with Exception",e);
				}
			throw new ConnectorException("Lock User failed with Exception "+faultMessage,e);
		
		} catch (IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage  e) {
			
			String faultMessage = getFaultMessage(stub2014);
			
			if(log.isErrorEnabled()){
				log.error("Lock User failed with Exception",e);
				}
			throw new ConnectorException("Lock User failed with Exception "+faultMessage,e);
		
		} catch (Exception e)	{
			if(log.isErrorEnabled()){
				log.error("Caught Exception: ", e);
				}
			throw new ConnectorException(e.getMessage(), e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting lock");
		}
		return result;
	}

	/**
	 * Change the password of the Epic account.
	 *
	 *  Update User
	 */
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
		if (log.isDebugEnabled()) {
			log.debug("Entering setPassword()...");
			log.debug("Set password for the account '" + nativeIdentifier + "'.");
		}
		this.connectPersonnelManagement2014Module();
		this.verifyAdminUser();		
		String contactComment = "Password changed and Epic login unblocked by BranoBex Identity Management.";
		isSetPwd = true;
		Result result = new Result();
		if (options != null) {
			if (options.containsKey("preExpire") && options.get("preExpire").equals(true)) {
				result = setPassword(nativeIdentifier, newPassword);
				result.getStatus();
				if (Result.Status.Committed != null) {
					this.forcePasswordChange(nativeIdentifier);
					result.setStatus(Result.Status.Committed);
				} 
			} else {
				result = setPassword(nativeIdentifier, newPassword);
			}
			UpdateUserE upadteUserRequest = new UpdateUserE();
			processContactComment(upadteUserRequest, contactComment, options);

			UpdateUserResponseE response = this.updateUser(upadteUserRequest);
			PersonnelManagementUpdateUser2Response updateResponse = response.getUpdateUserResult();
			if (updateResponse != null) {
				log.debug("The Epic account '" + nativeIdentifier + "' is updated successfully. Response: " + updateResponse);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting setPassword()...");
		}
		return result;
	}

	/**
	 * Reads the Epic account of the given user and checks whether its password must be changed.
	 */
	@Override
	public Map<String, Object> authenticate(String nativeIdentifier, String password) {

		if (log.isDebugEnabled()) {
			log.debug("Entering authenticate()...");
			log.debug("Authenticating the Epic user '" + nativeIdentifier + "'.");
		}

		Map<String, Object> accountObject = new HashMap<String, Object>();

		try {
			// Without native identifier, authentication cannot proceed.
			if (nativeIdentifier != null && password != null) {
				
				String configURL = this.config.getString("xmlURL");
				configURL = configURL + "/httplistener.ashx";

				accountObject = this.read(nativeIdentifier);

				if (accountObject != null && accountObject.size() > 0) {

					if (log.isDebugEnabled()) {
						log.debug("Retrieved attributes of authenticated user.");
					}

					if (accountObject.containsKey("IsPasswordChangeRequired")) {
						Boolean isPwdChangeReqd = (Boolean)accountObject.get("IsPasswordChangeRequired");
						if (isPwdChangeReqd) {
							if (log.isDebugEnabled()) {
								log.debug("FORCE CHANGE PASSWORD FLAG is true");
							}
							throw new ExpiredPasswordException("The password for the user '" + nativeIdentifier + "' has been expired.","The Epic user '" + nativeIdentifier+ "' must change password on next login",null);
						}
					}

				} else {
					throw new ObjectNotFoundException("The account '" + nativeIdentifier + "' was not found on the Epic system.", null, null);
				}
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("User authentication failed. " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			AuthenticationFailedException ex = new AuthenticationFailedException("User authentication failed for the Epic account: "
					+ nativeIdentifier + " . " + e.getMessage(), null, e);

			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting authenticate()...");
		}

		return accountObject;
	}

	/**
	 * Compute and return the date lying the given number of days after the Mumps epoch.
	 */
	private Calendar dateSinceMumpsEpoch(int dayDifference) {
		mumpsEpoch = Calendar.getInstance();
		mumpsEpoch.set(Calendar.DATE, 0);
		mumpsEpoch.set(Calendar.MONTH, 0);
		mumpsEpoch.set(Calendar.YEAR, 1841);
		mumpsEpoch.set(Calendar.HOUR, 0);
		mumpsEpoch.set(Calendar.MINUTE, 00);
		mumpsEpoch.set(Calendar.SECOND, 00);
		mumpsEpoch.set(Calendar.MILLISECOND, 0);

		mumpsEpoch.add(Calendar.DATE, dayDifference);
		return mumpsEpoch;
	}
	
	/**
	 * Prepare a stub for communicating with the PersonnelManagement
	 *  Service on Epic Server.
	 */
	private void connectPersonnelManagementModule()  {
		if (log.isDebugEnabled()) {
			log.debug("Entering connectPersonnelManagementModule()...");
		}
		
		String target = "";
		String soapVersion = this.config.getString("soapVersion");
		boolean engageWSSecurity = this.config.getBoolean("engageWSSecurity");
		
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			target = this.config.getString("xmlURL") +"/" + 
					"wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc";
		}else {
			if (log.isDebugEnabled()) {
				log.debug("Defaulting to SOAP 1.1");
			}
			target = this.config.getString("xmlURL") +"/" + 
					"wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic";
		}

		if (log.isDebugEnabled()) {
			log.debug("Creating configuration context and stub...");
		}
		ConfigurationContext configurationContext = this.getConfigurationContext();

		try {
			stub2012 = new PersonnelManagementStub(configurationContext, target);
			if (log.isDebugEnabled()) {
				log.debug("Engaging module addressing");
			}
			stub2012._getServiceClient().engageModule("addressing");
		} catch (AxisFault e) {
			throw new ConnectorException("Failed to connect to Personnel managemen 2012 service. " + e.getMessage(), null, e);
		}

		stub2012._getServiceClient().getOptions().setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
		
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			if (log.isErrorEnabled()){
				log.debug("soapVersion: 1.2 URL: " + target);
			}
			stub2012._getServiceClient().getOptions().setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
		} else if(null != soapVersion && soapVersion.trim().equals("1.1")) {
			if(log.isErrorEnabled()) {
				log.debug("soapVersion: 1.1 URL: " + target);
			}
		}
		
		if (engageWSSecurity) {
			engageWSSecurity(stub2012._getServiceClient(), "PersonnelManagement");
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting connectPersonnelManagementModule()...");
		}
	}
	
	/**
	 * Prepare a stub for communicating with the Common User
	 *  Service on Epic Server.
	 */
	private void connectCommonUser2011Module(){
		if (log.isDebugEnabled()) {
			log.debug("Entering connectCommonUser2011Module()...");
		}
		
		String target = "";
		String soapVersion = this.config.getString("soapVersion");
		boolean engageCommonWSSecurity = this.config.getBoolean("engageCommonWSSecurity");
		
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			target = this.config.getString("xmlURL") +"/" + 
					 "wcf/Epic.Common.GeneratedServices/User.svc";
		}else{
			if(log.isDebugEnabled()) {
				log.debug("Defaulting to SOAP 1.1");
			}
			
			target = this.config.getString("xmlURL") +"/" + 
					"wcf/Epic.Common.GeneratedServices/User.svc/basic";
		}

		if (log.isDebugEnabled()) {
			log.debug("Creating configuration context and stub...");
		}
		ConfigurationContext configurationContext = this.getConfigurationContext();

		try {
			stubUser2011 = new UserStub(configurationContext, target);
			if(log.isDebugEnabled()) {
				log.debug("Engaging module addressing");				
			}
			stubUser2011._getServiceClient().engageModule("addressing");
		} catch (AxisFault e) {
			throw new ConnectorException("Failed to connect to Personnel managemen 2012 service. " + e.getMessage(), null, e);
		}

		stubUser2011._getServiceClient().getOptions().setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
		if (null != soapVersion && soapVersion.trim().equals("1.2")) {
			if (log.isErrorEnabled()){
				log.debug("soapVersion: 1.2 URL: " + target);
			}
			stubUser2011._getServiceClient().getOptions().setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
		} else if(null != soapVersion && soapVersion.trim().equals("1.1")) {
			if(log.isErrorEnabled()) {
				log.debug("soapVersion: 1.1 URL: " + target);
			}
		}
		
		if (engageCommonWSSecurity) {
			engageWSSecurity(stubUser2011._getServiceClient(), "CommonUser");
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting connectCommonUser2011Module()...");
		}
	}
}
