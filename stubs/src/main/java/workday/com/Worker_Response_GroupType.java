// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Worker_Response_GroupType extends WdBean {

    public boolean getExclude_Companies() { return Boolean.TRUE.equals(get("Exclude_Companies")); }
    public boolean getExclude_Company_Hierarchies() { return Boolean.TRUE.equals(get("Exclude_Company_Hierarchies")); }
    public boolean getExclude_Cost_Center_Hierarchies() { return Boolean.TRUE.equals(get("Exclude_Cost_Center_Hierarchies")); }
    public boolean getExclude_Cost_Centers() { return Boolean.TRUE.equals(get("Exclude_Cost_Centers")); }
    public boolean getExclude_Custom_Organizations() { return Boolean.TRUE.equals(get("Exclude_Custom_Organizations")); }
    public boolean getExclude_Location_Hierarchies() { return Boolean.TRUE.equals(get("Exclude_Location_Hierarchies")); }
    public boolean getExclude_Matrix_Organizations() { return Boolean.TRUE.equals(get("Exclude_Matrix_Organizations")); }
    public boolean getExclude_Organization_Support_Role_Data() { return Boolean.TRUE.equals(get("Exclude_Organization_Support_Role_Data")); }
    public boolean getExclude_Pay_Groups() { return Boolean.TRUE.equals(get("Exclude_Pay_Groups")); }
    public boolean getExclude_Region_Hierarchies() { return Boolean.TRUE.equals(get("Exclude_Region_Hierarchies")); }
    public boolean getExclude_Regions() { return Boolean.TRUE.equals(get("Exclude_Regions")); }
    public boolean getExclude_Supervisory_Organizations() { return Boolean.TRUE.equals(get("Exclude_Supervisory_Organizations")); }
    public boolean getExclude_Teams() { return Boolean.TRUE.equals(get("Exclude_Teams")); }
    public boolean getInclude_Account_Provisioning() { return Boolean.TRUE.equals(get("Include_Account_Provisioning")); }
    public boolean getInclude_Background_Check_Data() { return Boolean.TRUE.equals(get("Include_Background_Check_Data")); }
    public boolean getInclude_Benefit_Eligibility() { return Boolean.TRUE.equals(get("Include_Benefit_Eligibility")); }
    public boolean getInclude_Benefit_Enrollments() { return Boolean.TRUE.equals(get("Include_Benefit_Enrollments")); }
    public boolean getInclude_Career() { return Boolean.TRUE.equals(get("Include_Career")); }
    public boolean getInclude_Compensation() { return Boolean.TRUE.equals(get("Include_Compensation")); }
    public boolean getInclude_Development_Items() { return Boolean.TRUE.equals(get("Include_Development_Items")); }
    public boolean getInclude_Employee_Contract_Data() { return Boolean.TRUE.equals(get("Include_Employee_Contract_Data")); }
    public boolean getInclude_Employee_Review() { return Boolean.TRUE.equals(get("Include_Employee_Review")); }
    public boolean getInclude_Employment_Information() { return Boolean.TRUE.equals(get("Include_Employment_Information")); }
    public boolean getInclude_Feedback_Received() { return Boolean.TRUE.equals(get("Include_Feedback_Received")); }
    public boolean getInclude_Goals() { return Boolean.TRUE.equals(get("Include_Goals")); }
    public boolean getInclude_Management_Chain_Data() { return Boolean.TRUE.equals(get("Include_Management_Chain_Data")); }
    public boolean getInclude_Organizations() { return Boolean.TRUE.equals(get("Include_Organizations")); }
    public boolean getInclude_Personal_Information() { return Boolean.TRUE.equals(get("Include_Personal_Information")); }
    public boolean getInclude_Photo() { return Boolean.TRUE.equals(get("Include_Photo")); }
    public boolean getInclude_Qualifications() { return Boolean.TRUE.equals(get("Include_Qualifications")); }
    public boolean getInclude_Reference() { return Boolean.TRUE.equals(get("Include_Reference")); }
    public boolean getInclude_Related_Persons() { return Boolean.TRUE.equals(get("Include_Related_Persons")); }
    public boolean getInclude_Roles() { return Boolean.TRUE.equals(get("Include_Roles")); }
    public boolean getInclude_Skills() { return Boolean.TRUE.equals(get("Include_Skills")); }
    public boolean getInclude_Succession_Profile() { return Boolean.TRUE.equals(get("Include_Succession_Profile")); }
    public boolean getInclude_Talent_Assessment() { return Boolean.TRUE.equals(get("Include_Talent_Assessment")); }
    public boolean getInclude_User_Account() { return Boolean.TRUE.equals(get("Include_User_Account")); }
    public boolean getInclude_Worker_Documents() { return Boolean.TRUE.equals(get("Include_Worker_Documents")); }
    /**
     * In this stub each flag becomes a child element in the order its setter is first called, and
     * a later call keeps that first position; the generated Axis2 bean instead writes these
     * elements in the schema's sequence order, whatever order the setters run in.
     */
    public void setExclude_Companies(boolean v) { set("Exclude_Companies", v); }
    public void setExclude_Company_Hierarchies(boolean v) { set("Exclude_Company_Hierarchies", v); }
    public void setExclude_Cost_Center_Hierarchies(boolean v) { set("Exclude_Cost_Center_Hierarchies", v); }
    public void setExclude_Cost_Centers(boolean v) { set("Exclude_Cost_Centers", v); }
    public void setExclude_Custom_Organizations(boolean v) { set("Exclude_Custom_Organizations", v); }
    public void setExclude_Location_Hierarchies(boolean v) { set("Exclude_Location_Hierarchies", v); }
    public void setExclude_Matrix_Organizations(boolean v) { set("Exclude_Matrix_Organizations", v); }
    public void setExclude_Organization_Support_Role_Data(boolean v) { set("Exclude_Organization_Support_Role_Data", v); }
    public void setExclude_Pay_Groups(boolean v) { set("Exclude_Pay_Groups", v); }
    public void setExclude_Region_Hierarchies(boolean v) { set("Exclude_Region_Hierarchies", v); }
    public void setExclude_Regions(boolean v) { set("Exclude_Regions", v); }
    public void setExclude_Supervisory_Organizations(boolean v) { set("Exclude_Supervisory_Organizations", v); }
    public void setExclude_Teams(boolean v) { set("Exclude_Teams", v); }
    public void setInclude_Account_Provisioning(boolean v) { set("Include_Account_Provisioning", v); }
    public void setInclude_Background_Check_Data(boolean v) { set("Include_Background_Check_Data", v); }
    public void setInclude_Benefit_Eligibility(boolean v) { set("Include_Benefit_Eligibility", v); }
    public void setInclude_Benefit_Enrollments(boolean v) { set("Include_Benefit_Enrollments", v); }
    public void setInclude_Career(boolean v) { set("Include_Career", v); }
    public void setInclude_Compensation(boolean v) { set("Include_Compensation", v); }
    public void setInclude_Development_Items(boolean v) { set("Include_Development_Items", v); }
    public void setInclude_Employee_Contract_Data(boolean v) { set("Include_Employee_Contract_Data", v); }
    public void setInclude_Employee_Review(boolean v) { set("Include_Employee_Review", v); }
    public void setInclude_Employment_Information(boolean v) { set("Include_Employment_Information", v); }
    public void setInclude_Feedback_Received(boolean v) { set("Include_Feedback_Received", v); }
    public void setInclude_Goals(boolean v) { set("Include_Goals", v); }
    public void setInclude_Management_Chain_Data(boolean v) { set("Include_Management_Chain_Data", v); }
    public void setInclude_Organizations(boolean v) { set("Include_Organizations", v); }
    public void setInclude_Personal_Information(boolean v) { set("Include_Personal_Information", v); }
    public void setInclude_Photo(boolean v) { set("Include_Photo", v); }
    public void setInclude_Qualifications(boolean v) { set("Include_Qualifications", v); }
    public void setInclude_Reference(boolean v) { set("Include_Reference", v); }
    public void setInclude_Related_Persons(boolean v) { set("Include_Related_Persons", v); }
    public void setInclude_Roles(boolean v) { set("Include_Roles", v); }
    public void setInclude_Skills(boolean v) { set("Include_Skills", v); }
    public void setInclude_Succession_Profile(boolean v) { set("Include_Succession_Profile", v); }
    public void setInclude_Talent_Assessment(boolean v) { set("Include_Talent_Assessment", v); }
    public void setInclude_Transaction_Log_Data(boolean v) { set("Include_Transaction_Log_Data", v); }
    public void setInclude_User_Account(boolean v) { set("Include_User_Account", v); }
    public void setInclude_Worker_Documents(boolean v) { set("Include_Worker_Documents", v); }
}
