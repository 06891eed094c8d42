// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Organization_WWS_DataType extends WdBean {

    public String getReference_ID() { return (String) get("Reference_ID"); }
}
