// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class External_Field_and_Parameter_Initialization_ProviderObjectIDType extends WdBean {

    public void setString(String v) { text = v; }
    public void setType(External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration v) { attributes.put("type", v); }
}
