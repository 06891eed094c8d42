package branobex.connector.successfactors;

/**
 * Holds a business phone number, its extension and its country code as separate strings; no
 * field is checked or required.
 */
public class BusinessPhone {
	
	private String businessPhone;
	
	private String businessExtension;
	
	private String businessCountryCode;

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getBusinessExtension() {
		return businessExtension;
	}

	public void setBusinessExtension(String businessExtension) {
		this.businessExtension = businessExtension;
	}

	public String getBusinessCountryCode() {
		return businessCountryCode;
	}

	public void setBusinessCountryCode(String businessCountryCode) {
		this.businessCountryCode = businessCountryCode;
	}
}
