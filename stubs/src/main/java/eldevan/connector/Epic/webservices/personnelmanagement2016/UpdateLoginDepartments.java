/*
 * Carries a user's login-department update request as a Serializable bean with no XML serialize or
 * parse methods, unlike an Axis2 ADB bean, which implements ADBBean and turns itself into XML.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateLoginDepartments implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localUserID;
    private String localDepartmentFilterSetting;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem localItems;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localLoginDepartmentFilterList;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localPreferredLoginDepartments;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getUserID() {
        return localUserID;
    }

    public void setUserID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localUserID = param;
        tracked.add("UserID");
    }

    public String getDepartmentFilterSetting() {
        return localDepartmentFilterSetting;
    }

    public void setDepartmentFilterSetting(String param) {
        localDepartmentFilterSetting = param;
        tracked.add("DepartmentFilterSetting");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem getItems() {
        return localItems;
    }

    public void setItems(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem param) {
        localItems = param;
        tracked.add("Items");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getLoginDepartmentFilterList() {
        return localLoginDepartmentFilterList;
    }

    public void setLoginDepartmentFilterList(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localLoginDepartmentFilterList = param;
        tracked.add("LoginDepartmentFilterList");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getPreferredLoginDepartments() {
        return localPreferredLoginDepartments;
    }

    public void setPreferredLoginDepartments(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localPreferredLoginDepartments = param;
        tracked.add("PreferredLoginDepartments");
    }
}
