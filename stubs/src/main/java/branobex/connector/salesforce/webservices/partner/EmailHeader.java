// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class EmailHeader {
	private boolean triggerUserEmail;

	public boolean isTriggerUserEmail() { return triggerUserEmail; }
	public void setTriggerUserEmail(boolean triggerUserEmail) { this.triggerUserEmail = triggerUserEmail; }
}
