/*
 * Holds a mobile phone number with its extension and country code as three independent strings,
 * each read and written through a plain getter and setter with no checking or formatting.
 */
package branobex.connector.successfactors;

public class CellPhone {
	
	private String cellPhone;
	
	private String cellExtension;
	
	private String cellCountryCode;

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getCellExtension() {
		return cellExtension;
	}

	public void setCellExtension(String cellExtension) {
		this.cellExtension = cellExtension;
	}

	public String getCellCountryCode() {
		return cellCountryCode;
	}

	public void setCellCountryCode(String cellCountryCode) {
		this.cellCountryCode = cellCountryCode;
	}
}
