package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class IndexedRecordOut implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localIdentifiers;
    private String localIndex;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getIdentifiers() {
        return localIdentifiers;
    }

    public void setIdentifiers(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
        localIdentifiers = param;
        tracked.add("Identifiers");
    }

    public String getIndex() {
        return localIndex;
    }

    public void setIndex(String param) {
        localIndex = param;
        tracked.add("Index");
    }
}
