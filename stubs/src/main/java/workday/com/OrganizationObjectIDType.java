// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class OrganizationObjectIDType extends WdBean {

    public void setString(String v) { text = v; }
    public void setType(OrganizationReferenceEnumeration v) { attributes.put("type", v); }
}
