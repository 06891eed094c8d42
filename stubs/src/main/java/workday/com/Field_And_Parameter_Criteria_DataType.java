// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Field_And_Parameter_Criteria_DataType extends WdBean {

    public void setProvider_Reference(External_Field_and_Parameter_Initialization_ProviderObjectType[] v) { set("Provider_Reference", v); }
}
