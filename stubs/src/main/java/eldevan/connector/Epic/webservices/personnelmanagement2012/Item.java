package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class Item implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localMode;
    private String localName;

    public String getMode() {
        return localMode;
    }

    public void setMode(String param) {
        localMode = param;
        tracked.add("Mode");
    }

    public String getName() {
        return localName;
    }

    public void setName(String param) {
        localName = param;
        tracked.add("Name");
    }
}
