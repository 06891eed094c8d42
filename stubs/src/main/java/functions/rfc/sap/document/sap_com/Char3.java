// Stands in for the classes generated (Axis2 ADB) from the GRC web services' WSDL (SAP RFC simple types);
// not served by any registry. A value of the type, sent as its text.
package functions.rfc.sap.document.sap_com;

public class Char3 {

	private java.lang.String value;

	public void setChar3(java.lang.String value) {
		this.value = value;
	}

	public java.lang.String getChar3() {
		return value;
	}

	@Override
	public java.lang.String toString() {
		return value;
	}
}
