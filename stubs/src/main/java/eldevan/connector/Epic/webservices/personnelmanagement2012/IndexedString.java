package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class IndexedString implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localIndex;
    private String localValue;

    public String getIndex() {
        return localIndex;
    }

    public void setIndex(String param) {
        localIndex = param;
        tracked.add("Index");
    }

    public String getValue() {
        return localValue;
    }

    public void setValue(String param) {
        localValue = param;
        tracked.add("Value");
    }
}
