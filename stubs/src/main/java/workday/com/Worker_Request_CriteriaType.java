// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Worker_Request_CriteriaType extends WdBean {

    public void addTransaction_Log_Criteria_Data(Transaction_Log_CriteriaType v) { add("Transaction_Log_Criteria_Data", v); }
    public boolean getExclude_Contingent_Workers() { return Boolean.TRUE.equals(get("Exclude_Contingent_Workers")); }
    public boolean getExclude_Employees() { return Boolean.TRUE.equals(get("Exclude_Employees")); }
    public boolean getExclude_Inactive_Workers() { return Boolean.TRUE.equals(get("Exclude_Inactive_Workers")); }
    public void setExclude_Contingent_Workers(boolean v) { set("Exclude_Contingent_Workers", v); }
    public void setExclude_Employees(boolean v) { set("Exclude_Employees", v); }
    public void setExclude_Inactive_Workers(boolean v) { set("Exclude_Inactive_Workers", v); }
    public void setField_And_Parameter_Criteria_Data(Field_And_Parameter_Criteria_DataType v) { set("Field_And_Parameter_Criteria_Data", v); }
    public void setOrganization_Reference(OrganizationObjectType[] v) { set("Organization_Reference", v); }
}
