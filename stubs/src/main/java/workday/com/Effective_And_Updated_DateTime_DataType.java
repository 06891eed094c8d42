// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Effective_And_Updated_DateTime_DataType extends WdBean {

    public void setEffective_From(java.util.Calendar v) { set("Effective_From", v); }
    public void setEffective_Through(java.util.Calendar v) { set("Effective_Through", v); }
    public void setUpdated_From(java.util.Calendar v) { set("Updated_From", v); }
    public void setUpdated_Through(java.util.Calendar v) { set("Updated_Through", v); }
}
