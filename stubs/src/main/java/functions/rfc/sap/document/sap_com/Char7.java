// Stands in for the classes generated (Axis2 ADB) from the GRC web services' WSDL (SAP RFC simple types);
// not served by any registry. A value of the type, sent as its text.
package functions.rfc.sap.document.sap_com;

public class Char7 {

	private java.lang.String value;

	public void setChar7(java.lang.String value) {
		this.value = value;
	}

	@Override
	public java.lang.String toString() {
		return value;
	}
}
