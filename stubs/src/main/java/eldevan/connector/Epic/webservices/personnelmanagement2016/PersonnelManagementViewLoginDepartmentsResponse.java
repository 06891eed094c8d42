package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonnelManagementViewLoginDepartmentsResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localDepartmentFilterSetting;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localLoginDepartmentFilterList;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localPreferredLoginDepartments;

    public String getDepartmentFilterSetting() {
        return localDepartmentFilterSetting;
    }

    public void setDepartmentFilterSetting(String param) {
        localDepartmentFilterSetting = param;
        tracked.add("DepartmentFilterSetting");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getLoginDepartmentFilterList() {
        return localLoginDepartmentFilterList;
    }

    public void setLoginDepartmentFilterList(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localLoginDepartmentFilterList = param;
        tracked.add("LoginDepartmentFilterList");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getPreferredLoginDepartments() {
        return localPreferredLoginDepartments;
    }

    public void setPreferredLoginDepartments(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localPreferredLoginDepartments = param;
        tracked.add("PreferredLoginDepartments");
    }
}
