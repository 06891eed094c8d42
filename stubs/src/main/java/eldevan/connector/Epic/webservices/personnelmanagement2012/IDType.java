package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class IDType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localID;
    private String localType;

    public String getID() {
        return localID;
    }

    public void setID(String param) {
        localID = param;
        tracked.add("ID");
    }

    public String getType() {
        return localType;
    }

    public void setType(String param) {
        localType = param;
        tracked.add("Type");
    }
}
