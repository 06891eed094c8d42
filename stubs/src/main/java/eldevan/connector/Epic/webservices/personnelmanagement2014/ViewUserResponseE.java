package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ViewUserResponseE implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response localViewUserResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response getViewUserResult() {
        return localViewUserResult;
    }

    public void setViewUserResult(eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response param) {
        localViewUserResult = param;
        tracked.add("ViewUserResult");
    }
}
