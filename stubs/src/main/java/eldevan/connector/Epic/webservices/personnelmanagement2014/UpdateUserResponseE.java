package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateUserResponseE implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response localUpdateUserResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response getUpdateUserResult() {
        return localUpdateUserResult;
    }

    public void setUpdateUserResult(eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response param) {
        localUpdateUserResult = param;
        tracked.add("UpdateUserResult");
    }
}
