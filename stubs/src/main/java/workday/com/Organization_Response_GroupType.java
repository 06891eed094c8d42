// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Organization_Response_GroupType extends WdBean {

    public void setInclude_Hierarchy_Data(boolean v) { set("Include_Hierarchy_Data", v); }
    public void setInclude_Roles_Data(boolean v) { set("Include_Roles_Data", v); }
    public void setInclude_Staffing_Restrictions_Data(boolean v) { set("Include_Staffing_Restrictions_Data", v); }
    public void setInclude_Supervisory_Data(boolean v) { set("Include_Supervisory_Data", v); }
}
