package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class SetUserExternalPasswords implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localUserID;
    private String localUserIDType;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalPassword localExternalPasswords;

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

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalPassword getExternalPasswords() {
        return localExternalPasswords;
    }

    public void setExternalPasswords(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalPassword param) {
        localExternalPasswords = param;
        tracked.add("ExternalPasswords");
    }
}
