// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class LoginResult {
	private final String sessionId;
	private final String serverUrl;

	public LoginResult(String sessionId, String serverUrl) {
		this.sessionId = sessionId;
		this.serverUrl = serverUrl;
	}

	public String getSessionId() { return sessionId; }
	public String getServerUrl() { return serverUrl; }
}
