// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class Error {
	private final String message;

	public Error(String message) { this.message = message; }

	public String getMessage() { return message; }
}
