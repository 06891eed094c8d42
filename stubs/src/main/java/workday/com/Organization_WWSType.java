// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Organization_WWSType extends WdBean {

    public Organization_WWS_DataType getOrganization_Data() { return (Organization_WWS_DataType) get("Organization_Data"); }
}
