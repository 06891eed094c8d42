// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

import org.apache.axis.AxisFault;

/** A fault the service answers with; its fault string is "CODE: message". */
public class ApiFault extends AxisFault {
	public ApiFault(String faultString) { super(faultString); }
}
