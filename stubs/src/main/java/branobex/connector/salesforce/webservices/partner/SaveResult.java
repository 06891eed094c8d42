// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class SaveResult {
	private final String id;
	private final Error[] errors;

	public SaveResult(String id, Error[] errors) {
		this.id = id;
		this.errors = errors;
	}

	public boolean isSuccess() { return errors == null || errors.length == 0; }
	public String getId() { return id; }
	public Error[] getErrors() { return errors; }
}
