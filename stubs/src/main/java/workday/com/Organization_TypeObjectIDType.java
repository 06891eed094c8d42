// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Organization_TypeObjectIDType extends WdBean {

    public void setString(String v) { text = v; }
    public void setType(Organization_TypeReferenceEnumeration v) { attributes.put("type", v); }
}
