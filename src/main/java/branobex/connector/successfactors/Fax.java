package branobex.connector.successfactors;

/**
 * Holds a fax number, its extension and its country code as separate strings; no field is
 * checked or required.
 */
public class Fax {
	
	private String fax;
	
	private String faxExtension;
	
	private String faxCountryCode;

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getFaxExtension() {
		return faxExtension;
	}

	public void setFaxExtension(String faxExtension) {
		this.faxExtension = faxExtension;
	}

	public String getFaxCountryCode() {
		return faxCountryCode;
	}

	public void setFaxCountryCode(String faxCountryCode) {
		this.faxCountryCode = faxCountryCode;
	}
}
