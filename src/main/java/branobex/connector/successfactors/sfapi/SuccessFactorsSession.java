package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.server.SFAPIServiceStub;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.IsValidSession;
import com.successfactors.sfapi.sfobject.IsValidSessionResponse;
import com.successfactors.sfapi.sfobject.Login;
import com.successfactors.sfapi.sfobject.LoginResponse;
import com.successfactors.sfapi.sfobject.Logout;
import com.successfactors.sfapi.sfobject.SFCredential;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.Message;

/**
 * The Class SuccessFactorsSession. A session with SFAPI is established in the
 * {@link #authenticate()} method and the proxy is cached. The same proxy is
 * used for all further calls while the session is valid.
 */
public class SuccessFactorsSession<SFAPI> {

	/** The Constant log. */
	private static Log log = LogFactory.getLog(SuccessFactorsSession.class);

	/** The Proxy for SF */
	SFAPIServiceStub fProxy;

	/** The SFAPI end point */
	private String _endpoint;

	/** The Login Object */
	private Login login;

	/**
	 * Credentials live for the life of the object; each initialization rebuilds the Login from
	 * them.
	 */
	private String _username;

	private String _password;

	private String _companyId;

	private String _timeOut;

	/**
	 * Instantiates a new Successfactors session with the connection settings.
	 * 
	 * @param endpoint
	 *            the endpoint
	 */
	public SuccessFactorsSession(String endpoint, String companyId,
			String username, String password, String timeOut) {
		this._endpoint = endpoint;
		this._username = username;
		this._password = password;
		this._companyId = companyId;
		this._timeOut = timeOut;

	}

	/**
	 * Initializes the SFAPI proxy: disables chunking, enables session
	 * management, sets proxy settings and timeout, and prepares the login
	 * credentials.
	 * 
	 * @return the SFAPI proxy
	 * @throws AxisFault
	 */
	private SFAPIServiceStub initializeSFProxy() throws AxisFault {

		// Create an instance of SFAPI
		if (fProxy == null)
			fProxy = new SFAPIServiceStub(_endpoint);

		// Setting the CHUNKED value to false.
		fProxy._getServiceClient().getOptions()
				.setProperty("__CHUNKED__", false);

		// Setting the sessionEstablished variables
		fProxy._getServiceClient().getOptions().setManageSession(true);

		// Method to set up Proxy authentication
		setProxyConfigurationIfExists();

		// Setting the timeout value in milliseconds for axis2.
		int timeoutInMilliSec;
		try {
			// _timeOut is in minutes. Example: "2" gives 120000 ms; a null or non-numeric value
			// falls back to 5 minutes, which is 300000 ms.
			timeoutInMilliSec = Integer.parseInt(_timeOut) * 60 * 1000;
		} catch (Exception e) {
			// Append default timeout in milliseconds for axis2 in case of
			// issues in accepting the timeout set by user.
			timeoutInMilliSec = Integer
					.parseInt("5")
					* 60
					* 1000;
		}
		fProxy._getServiceClient().getOptions()
				.setTimeOutInMilliSeconds(timeoutInMilliSec);

		// Set the credentials for login
		login = new Login();
		// A new Login is built only after the stub options are set; authenticate relies on it
		// being non-null.
		login.setCredential(getSFCredential());
		return fProxy;
	}

	/**
	 * Sets the http proxy configuration along with authentication if present.
	 */
	private void setProxyConfigurationIfExists() {
		// If Proxy username is set in system.properties, then initiating the
		// axis2 Proxy properties.
		if (System.getProperty("http.proxyUser") != null
				|| System.getProperty("https.proxyUser") != null) {
			// Reached only when a proxyUser system property is set for either scheme; otherwise no
			// proxy is configured on the stub.
			HttpTransportProperties.ProxyProperties proxyProperties;

			// If Successfactors URL is https(secure), then setting the proxy
			// configuration for https.
			if (_endpoint.startsWith("https")) {
				// The endpoint's scheme, not which proxyUser is set, decides the property set.
				// Example: only http.proxyUser set with an https endpoint ends in the exception
				// from setProxyProperty.
				proxyProperties = setProxyProperty("https.proxyPort",
						"https.proxyPassword", "https.proxyUser",
						"https.proxyHost");
			} else {
				// Setting the proxy configuration for http.
				proxyProperties = setProxyProperty("http.proxyPort",
						"http.proxyPassword", "http.proxyUser",
						"http.proxyHost");
			}
			fProxy._getServiceClient().getOptions()
					.setProperty("PROXY", proxyProperties);
		}
	}

	/**
	 * Sets the http proxy configuration Axis2 ProxyProperties.
	 * 
	 * @param proxyPassword
	 *            Password of the proxy user.
	 * @param proxyUser
	 *            Username of the proxy user.
	 * @return the proxy properties
	 */
	private HttpTransportProperties.ProxyProperties setProxyProperty(String proxyPort,
			String proxyPassword, String proxyUser, String proxyHost) {
		HttpTransportProperties.ProxyProperties proxyProperties = null;

		// All four properties are required, and any missing one throws a RuntimeException.
		// proxyPort must parse as an int or NumberFormatException is thrown.
		if (System.getProperty(proxyPort) != null
				&& System.getProperty(proxyPassword) != null
				&& System.getProperty(proxyUser) != null
				&& System.getProperty(proxyHost) != null) {
			proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setProxyName(System.getProperty(proxyHost));
			proxyProperties.setProxyPort(Integer.parseInt(System
					.getProperty(proxyPort)));
			proxyProperties.setPassWord(System.getProperty(proxyPassword));
			proxyProperties.setUserName(System.getProperty(proxyUser));
		} else {
			throw new RuntimeException(new Message(
					"err_invalid_proxy_auth_attr", new Object[0]).toString());
		}
		return proxyProperties;
	}

	/**
	 * Gets the SF credential.
	 * 
	 * @return the SF credential
	 */
	private SFCredential getSFCredential() {
		SFCredential credential = new SFCredential();
		credential.setCompanyId(_companyId);
		credential.setUsername(_username);
		credential.setPassword(_password);
		return credential;
	}

	/**
	 * Authenticate with SFAPI by initializing the proxy and logging in. If
	 * login fails, the session is ended and a Runtime Exception is thrown.
	 * 
	 * @return true, if new session is established.
	 * 
	 * @throws RemoteException
	 */
	private boolean authenticate() throws RemoteException {

		// Re-applies options to the existing stub, or creates a new one after endSession has
		// cleared it.
		fProxy = initializeSFProxy();
		try {
			LoginResponse result = fProxy.login(login);
			com.successfactors.sfapi.sfobject.Error[] errorList = result
					.getResult().getError();
			// Login errors come back inside the result rather than as a fault; only the first
			// error is shown in the message.
			if (errorList != null && errorList.length > 0) {
				if (log.isErrorEnabled()) {
					log.error(getDisplayableErrorMessage(errorList));
				}
				// Logout runs before throwing, so a failed login leaves no cached stub behind.
				endSession();
				throw new RuntimeException(
						getDisplayableErrorMessage(errorList));
			}
			log.debug("SOAP Authentication successful");
			return true;
		} catch (SFWebServiceFaultException sfwse) {
			endSession();
			throw new RuntimeException("SOAP authentication failed"
					+ sfwse.getCause());
		}
	}

	/**
	 * Gets the displayable error message.
	 * 
	 * @param errorList
	 *            the error list
	 * @return the displayable error message
	 */
	private String getDisplayableErrorMessage(
			com.successfactors.sfapi.sfobject.Error[] errorList) {
		// errorList must be non-empty; both callers check its length first.
		return "Failed to login! Error code : " + errorList[0].getErrorCode()
				+ ". Error message: " + errorList[0].getErrorMessage();
	}

	/**
	 * Create a new session by calling {@link #authenticate()} method.
	 * 
	 * @throws RemoteException
	 *             the remote exception
	 */
	public void createNewSession() throws RemoteException {
		this.authenticate();
	}

	/**
	 * Get the existing proxy if its session is valid, else obtain a new
	 * session. This method checks if the session is valid by making a call to
	 * the SFAPI isValidSession method.
	 * 
	 * @return SFAPI proxy with a valid session.
	 * 
	 * @throws RemoteException
	 *             the remote exception
	 */
	public SFAPIServiceStub getValidSession() throws RemoteException {
		// Each call costs a remote isValidSession request; a valid session reuses the cached stub
		// without logging in again.
		if (this.isSessionValid()) {
			return fProxy;
		}
		// Either returns with fProxy set or throws after clearing fProxy.
		this.authenticate();

		if (fProxy == null)
			return null;
		else
			return fProxy;
	}

	/**
	 * Checks if is session valid.
	 * 
	 * @return true, if is session valid
	 * 
	 * @throws RemoteException
	 *             the remote exception
	 */
	public boolean isSessionValid() throws RemoteException {
		IsValidSession session = new IsValidSession();
		try {
			if (fProxy == null)
				return false;

			// A null reply or a false result counts as an expired session, and a fault is logged
			// and treated the same way; other RemoteExceptions propagate to the caller.
			IsValidSessionResponse response = fProxy.isValidSession(session);
			if (response == null || !response.getResult())
				return false;
			else
				return true;
		} catch (SFWebServiceFaultException swsfe) {
			log.error("An Exception occurred while communicating with SF API");
			return false;
		}
	}

	/**
	 * End Successfactors session. Call the logout method in SFAPI and clear
	 * the cached proxy.
	 * 
	 * @throws RemoteException
	 *             the remote exception
	 */
	private void endSession() throws RemoteException {
		// A logout fault is only logged, and fProxy is still cleared, so the next call builds a
		// fresh stub.
		Logout logout = new Logout();
		try {
			fProxy.logout(logout);
		} catch (SFWebServiceFaultException swsfe) {
			log.error("An Exception occurred while communicating with SF API");
		}
		// Clearing the cached session
		fProxy = null;
	}

}
