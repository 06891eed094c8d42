package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class DeleteUserResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementDeleteUserResponse localDeleteUserResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementDeleteUserResponse getDeleteUserResult() {
        return localDeleteUserResult;
    }

    public void setDeleteUserResult(eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementDeleteUserResponse param) {
        localDeleteUserResult = param;
        tracked.add("DeleteUserResult");
    }
}
