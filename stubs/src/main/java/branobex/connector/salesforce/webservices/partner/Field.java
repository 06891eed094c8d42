// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class Field {
	private final String name;

	public Field(String name) { this.name = name; }

	public String getName() { return name; }
}
