package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class CreateUserResponseE implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementCreateUser2Response localCreateUserResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementCreateUser2Response getCreateUserResult() {
        return localCreateUserResult;
    }

    public void setCreateUserResult(eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementCreateUser2Response param) {
        localCreateUserResult = param;
        tracked.add("CreateUserResult");
    }
}
