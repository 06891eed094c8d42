// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.setup.customization_2012_1;

/**
 * Only these four properties exist here, while the real record class has many more.
 */
public class EntityCustomField extends com.netsuite.webservices.platform.core_2012_1.Record {
	private String internalId;
	private String label;
	private CustomizationFieldType fieldType;
	private Boolean appliesToEmployee;

	public String getInternalId() { return internalId; }
	public void setInternalId(String internalId) { this.internalId = internalId; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public CustomizationFieldType getFieldType() { return fieldType; }
	public void setFieldType(CustomizationFieldType fieldType) { this.fieldType = fieldType; }
	public Boolean getAppliesToEmployee() { return appliesToEmployee; }
	public void setAppliesToEmployee(Boolean appliesToEmployee) { this.appliesToEmployee = appliesToEmployee; }
}
