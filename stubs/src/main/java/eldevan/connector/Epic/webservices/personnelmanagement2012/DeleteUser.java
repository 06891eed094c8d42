package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class DeleteUser implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localUserID;
    private String localUserIDType;

    public String getUserID() {
        return localUserID;
    }

    public void setUserID(String param) {
        localUserID = param;
        tracked.add("UserID");
    }

    public String getUserIDType() {
        return localUserIDType;
    }

    public void setUserIDType(String param) {
        localUserIDType = param;
        tracked.add("UserIDType");
    }
}
