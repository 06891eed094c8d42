package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ResultRecordType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.core.ResultRecordFieldType[] localAdditionalFields;
    private String localExternalID;
    private String localID;
    private String localName;

    public eldevan.connector.Epic.webservices.core.ResultRecordFieldType[] getAdditionalFields() {
        return localAdditionalFields;
    }

    public void setAdditionalFields(eldevan.connector.Epic.webservices.core.ResultRecordFieldType[] param) {
        localAdditionalFields = param;
        tracked.add("AdditionalFields");
    }

    public String getExternalID() {
        return localExternalID;
    }

    public void setExternalID(String param) {
        localExternalID = param;
        tracked.add("ExternalID");
    }

    public String getID() {
        return localID;
    }

    public void setID(String param) {
        localID = param;
        tracked.add("ID");
    }

    public String getName() {
        return localName;
    }

    public void setName(String param) {
        localName = param;
        tracked.add("Name");
    }
}
