package eldevan.connector.Epic.webservices.personnelmanagement2017;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonnelManagementViewBIDefaultUserResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localBIDefaultUser;

    public String getBIDefaultUser() {
        return localBIDefaultUser;
    }

    public void setBIDefaultUser(String param) {
        localBIDefaultUser = param;
        tracked.add("BIDefaultUser");
    }
}
