// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Organization_Request_CriteriaType extends WdBean {

    public void setOrganization_Type_Reference(Organization_TypeObjectType[] v) { set("Organization_Type_Reference", v); }
}
