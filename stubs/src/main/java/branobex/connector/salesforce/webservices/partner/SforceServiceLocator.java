// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

import java.net.URL;

import javax.xml.namespace.QName;

/** Gives a binding over the in-memory org kept in the directory a file: URL names (see Org). */
public class SforceServiceLocator {
	private static final String ADDRESS = "https://login.example.invalid/services/Soap/u/52.0";

	public SoapBindingStub getSoap(URL url) throws Exception {
		return new SoapBindingStub(url);
	}

	public QName getServiceName() {
		return new QName("urn:partner.soap.sforce.com", "SforceService");
	}

	public String getSoapAddress() {
		return ADDRESS;
	}
}
