package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ViewLoginDepartmentsResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse localViewLoginDepartmentsResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse getViewLoginDepartmentsResult() {
        return localViewLoginDepartmentsResult;
    }

    public void setViewLoginDepartmentsResult(eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse param) {
        localViewLoginDepartmentsResult = param;
        tracked.add("ViewLoginDepartmentsResult");
    }
}
