package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ResultRecordFieldType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localTitle;
    private String localValue;

    public String getTitle() {
        return localTitle;
    }

    public void setTitle(String param) {
        localTitle = param;
        tracked.add("Title");
    }

    public String getValue() {
        return localValue;
    }

    public void setValue(String param) {
        localValue = param;
        tracked.add("Value");
    }
}
