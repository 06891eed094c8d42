// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class DescribeSObjectResult {
	private final Field[] fields;

	public DescribeSObjectResult(Field[] fields) { this.fields = fields; }

	public Field[] getFields() { return fields; }
}
