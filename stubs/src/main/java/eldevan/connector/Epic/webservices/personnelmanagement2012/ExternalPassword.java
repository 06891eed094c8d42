package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ExternalPassword implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localIDType;
    private String localPassword;

    public String getIDType() {
        return localIDType;
    }

    public void setIDType(String param) {
        localIDType = param;
        tracked.add("IDType");
    }

    public String getPassword() {
        return localPassword;
    }

    public void setPassword(String param) {
        localPassword = param;
        tracked.add("Password");
    }
}
